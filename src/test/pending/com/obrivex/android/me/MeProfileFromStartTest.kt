package com.obrivex.android.me

import android.widget.TextView
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.server.Work
import stubs.server.isoNow

/** (Pending: from the app's start the Me tab never showed 编辑资料 for the signed-in account within 15 s; not yet found why.)
 *
 * Signed in, from the app's start: the Me tab's 编辑资料 page keeps the name the server refuses (a
 * taken Wovoon number) off the account, then saves a new name; the works tab lists the user's published work.
 */
@RunWith(RobolectricTestRunner::class)
class MeProfileFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    @Test
    fun worksAreListedAndARefusedNameIsNotSaved() {
        server.auth.accountForPhone("13900000301").username = "taken_name"
        val me = signInBeforeStart("13900000302")
        server.works.works["me-work-1"] = Work("me-work-1", "我发布的作品", "puzzle", me, isoNow())
        compose.startOnTheMeTab()
        runCatching { compose.waitFor("编辑资料") }.onFailure { println(compose.onRoot().printToString(Int.MAX_VALUE)); throw it }
        compose.onNodeWithText("编辑资料").performClick()
        compose.waitFor("编辑主页")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[1].performTextReplacement("taken_name")
        compose.onNodeWithText("保存").performClick()
        compose.until { latestToast().contains("已被占用") }
        assertEquals("user_$me", server.auth.accounts.getValue(me).username)
        fields[0].performTextReplacement("新名字")
        fields[1].performTextReplacement("me_renamed")
        compose.onNodeWithText("保存").performClick()
        compose.until { server.auth.accounts.getValue(me).displayName == "新名字" }
        compose.waitFor("新名字")
        // The works tab lists the published work below the header.
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("扫一扫")))
        compose.until { runCatching { list.performScrollToNode(hasText("我发布的作品")) }.isSuccess }
        compose.waitFor("我发布的作品")
    }
}
