package com.obrivex.android.browse

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start, a work's author page (opened from the author on the work's page) messages
 * the author in a conversation on the Messages tab, and reports the author from its menu.
 */
// Effects resume on the main thread, as on a device (see WorkReviewFromStartTest).
@RunWith(RobolectricTestRunner::class)
class WorkAuthorPageTest : WorkPageWaits {
    @get:Rule
    override val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val server = TestServer.server

    private lateinit var activity: MainActivity

    /** Signs [phone] in, starts the app and opens work 22's author page from the work's page; the author's id. */
    private fun openAuthorPage(phone: String): String {
        FakeAndroidKeyStore.install()
        signInBeforeStart(phone)
        compose.mainClock.autoAdvance = false
        activity = compose.startApp()
        waitFor("作品 22")
        compose.onAllNodesWithText("作品 22").onFirst().tap()
        waitFor("作品详情")
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("示例作者")).onFirst().tap() }.isSuccess }
        // The author page's follow button, once the page has slid in.
        waitFor("+ 关注")
        compose.mainClock.advanceTimeBy(1_000)
        return server.works.works.getValue("22").authorId
    }

    @Test
    fun messagingTheAuthorOpensTheirConversation() {
        val author = openAuthorPage("13800000751")
        compose.onAllNodes(hasContentDescription("私信")).onLast().tap()
        // The Messages tab opens the conversation with the author, ready to write (sending is MessagesTest's).
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        waitUntil { vm.directChatTarget.value?.peer?.userId == author }
        waitUntil { compose.onAllNodes(hasContentDescription("私信输入框")).fetchSemanticsNodes().isNotEmpty() }
        waitFor("示例作者")
    }

    @Test
    fun theAuthorIsReportedFromTheirPagesMenu() {
        val author = openAuthorPage("13800000752")
        compose.onAllNodes(hasContentDescription("更多")).onLast().tap()
        waitFor("发私信")
        compose.onAllNodes(hasClickAction() and hasText("举报")).onLast().tap()
        waitFor("提交举报")
        compose.onAllNodesWithText("色情低俗").onLast().performScrollTo().tap()
        // The form draws the reason chosen before its submit takes it.
        waitUntil { compose.onAllNodes(isSelected() and hasText("色情低俗")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasText("提交举报")).onLast().tap()
        waitFor("举报已提交")
        // The app keeps one runtime per process, so the reporter is whichever account it signed in first.
        assertEquals("PORNOGRAPHY_VULGAR", server.misc.reports.entries.single { it.key.endsWith(":USER:$author") }.value["reason"])
    }
}
