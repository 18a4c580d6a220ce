package com.obrivex.android.creator

import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Creator verification from the app's start: the Me tab's verification row opens the studio's Verification page. */
@RunWith(RobolectricTestRunner::class)
class CreatorVerificationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() = coil3.SingletonImageLoader.reset()

    @Test
    fun theMeTabOpensTheVerificationOfAnApprovedIdentity() {
        val me = signInBeforeStart("13912370045")
        server.profile.verifications[me] = mapOf("id" to "dv-$me", "status" to "APPROVED")
        // A verified creator has submitted a work.
        server.works.works["w-verify-1"] = stubs.server.Work("w-verify-1", "记账本", "tool", me, "2026-01-01T00:00:00Z")
        compose.startApp()
        compose.tab("我的").performClick()
        val row = hasClickAction() and hasText("认证", substring = true)
        // The row is an item of the Me tab's list, below its header.
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("扫一扫")))
        compose.until { runCatching { list.performScrollToNode(row) }.isSuccess }
        // The full shell's pages run under the bottom bar: the row is opened by its click action.
        compose.onAllNodes(row).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        runCatching { compose.waitFor("身份核验已通过") }.onFailure { println(compose.onRoot().printToString(Int.MAX_VALUE)); throw it }
        // The work certificate reads the account's submitted work.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("作品上传认证"))
        compose.waitFor("已有作品提交记录", 60_000)
    }

    @Test
    fun theStudioOverviewShowsTheCreatorStatusAndOpensTheMaskedIdentity() {
        val me = signInBeforeStart("13912370045")
        server.profile.verifications[me] = mapOf("id" to "dv-$me", "status" to "APPROVED", "maskedLegalName" to "张*", "maskedIdentityNumber" to "1101**********0011")
        server.works.works["w-verify-1"] = stubs.server.Work("w-verify-1", "记账本", "tool", me, "2026-01-01T00:00:00Z")
        compose.startOnTheMoreTab()
        compose.morePage().performScrollToNode(hasText("创作者中心"))
        compose.onNodeWithText("创作者中心").performClick()
        // The account's row at the overview's top: verified with a submitted work.
        compose.waitFor("已认证创作者", 60_000)
        compose.onNodeWithText("已认证创作者").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("身份核验已通过", 60_000)
        compose.onNodeWithText("认证资料").performClick()
        compose.waitFor("张*")
        compose.waitFor("1101**********0011")
    }
}
