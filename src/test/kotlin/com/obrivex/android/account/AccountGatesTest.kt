package com.obrivex.android.account

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.WorkPlayRequest
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Terms updated while a signed-in app runs: back in the foreground, the shell's legal gate records the consent. */
@RunWith(RobolectricTestRunner::class)
class LegalConsentGateTest : LoginScreenHarness() {
    @Test
    fun updatedTermsAreAcceptedBeforeTheAppGoesOn() {
        val userId = signInBeforeStart("13800000661")
        start()
        compose.until { vm.loggedIn.value }
        // The terms change while the app runs; back in the foreground, the app checks its consents. A return
        // while the start's own check is still out is not checked again (one check at a time): the app comes back again.
        server.legal.publish(server.legal.documents.getValue("TERMS").copy(version = "2", contentHtml = "<h1>Terms of Service</h1><p>Updated rules.</p>"))
        compose.until(30_000) {
            val asked = compose.onAllNodesWithText("继续使用前，请确认最新协议").fetchSemanticsNodes().isNotEmpty()
            if (!asked && !vm.legalConsent.value.checking) { controller.pause().stop(); controller.start().resume() }
            asked
        }
        compose.onNodeWithText("同意并继续").performScrollTo().performClick()
        compose.waitFor("确认同意协议")
        compose.onAllNodesWithText("同意并继续").onLast().performClick()
        compose.until { "terms-2" in server.misc.consents[userId].orEmpty() }
        compose.until { compose.onAllNodesWithText("继续使用前，请确认最新协议").fetchSemanticsNodes().isEmpty() }
        assertTrue(vm.loggedIn.value)
    }
}

/**
 * A work opened by an account without a real name (as the Home tab's work page opens it; Home
 * shows nothing yet) brings up the shell's real-name gate; the identity submitted there is kept at
 * the stand-in and the gate closes.
 */
@RunWith(RobolectricTestRunner::class)
class ComplianceGateTest : LoginScreenHarness() {
    @Test
    fun aWorkAsksForTheRealNameAndTheGateRecordsIt() {
        val userId = signInBeforeStart("13800000671")
        start()
        compose.until { vm.loggedIn.value }
        compose.runOnUiThread { vm.workPlayer.open(WorkPlayRequest("4", "作品 4")) }
        compose.waitFor("提交实名认证")
        compose.onNode(hasSetTextAction() and hasText("真实姓名")).performTextInput("张三")
        compose.onNode(hasSetTextAction() and hasText("身份证号码")).performTextInput(identityNumber("19900101"))
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("提交实名认证").performScrollTo().performClick()
        compose.until { server.account.identities.containsKey(userId) }
        compose.until { compose.onAllNodesWithText("提交实名认证").fetchSemanticsNodes().isEmpty() }
        assertEquals("张三", server.account.identities.getValue(userId).name)
        compose.until { vm.compliance.state.value.status?.verified == true }
    }
}
