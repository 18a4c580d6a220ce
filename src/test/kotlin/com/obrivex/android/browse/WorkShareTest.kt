package com.obrivex.android.browse

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sharing a work from its page, from the app's start: the page's menu opens the share dialog, and
 * copying the work's web link counts a share at the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class WorkShareTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun copyingAWorksLinkFromItsPageRecordsAShare() {
        val server = TestServer.server
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000702")
        val before = server.works.works.getValue("22").shares
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
        compose.mainClock.autoAdvance = false
        val activity = compose.startApp()
        compose.waitFor("作品 22", 30_000)
        compose.onAllNodesWithText("作品 22").onFirst().performClick()
        compose.waitFor("作品详情")
        // With the clock held, advancing one second lets the page's pending frames and effects run
        // before its menu is sought.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodesWithContentDescription("更多").onLast().performClick()
        compose.waitFor("分享作品")
        compose.onAllNodesWithText("分享作品").onLast().performClick()
        compose.until { compose.onAllNodesWithText("复制链接").fetchSemanticsNodes().isNotEmpty() }
        // Tapped through the click action, which reaches the button even when it lies out of view.
        compose.onAllNodesWithText("复制链接").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("已复制")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied link is the web origin followed by "/app/work-22".
        assertEquals("$DEFAULT_WEB_ORIGIN/app/work-22", clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.until { server.works.works.getValue("22").shares == before + 1 }
    }
}
