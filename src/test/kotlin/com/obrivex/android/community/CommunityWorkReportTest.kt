package com.obrivex.android.community

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A work and then one of its comments reported from the work's page: the shell's report form sends each to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommunityWorkReportTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun aWorkAndItsCommentAreReportedFromItsPage() {
        val other = server.auth.accountForPhone("13912380011").id
        val comment = server.works.addComment(null, "22", other, "加我好友领福利", "", emptyList())
        val me = signInBeforeStart("13912380008")
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
        compose.mainClock.autoAdvance = false
        compose.startApp()
        // The Home feed's first work opens its page.
        compose.waitFor("作品 22")
        compose.onAllNodesWithText("作品 22").onFirst().performClick()
        compose.waitFor("作品详情")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.waitFor("举报作品")
        compose.onNodeWithText("举报作品").performClick()
        compose.waitFor("提交举报")
        compose.onNodeWithText("色情低俗").performScrollTo().performClick()
        compose.onNodeWithText("提交举报").performClick()
        compose.waitFor("举报已提交")
        val (key, report) = server.misc.reports.entries.single().toPair()
        assertEquals("$me:APP:22" to "PORNOGRAPHY_VULGAR", key to report["reason"])
        compose.onNodeWithText("完成").performClick()
        compose.until { compose.onAllNodesWithText("举报已提交").fetchSemanticsNodes().isEmpty() }

        // The page's comments follow its sections in its list; the page is taller than the test's
        // screen, so controls are clicked through their click actions.
        compose.until {
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey("work-comment:${comment.id}") }.isSuccess }
        }
        compose.waitFor("加我好友领福利")
        compose.onNodeWithContentDescription("评论操作").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("举报")
        compose.onNodeWithText("举报").performClick()
        compose.waitFor("提交举报")
        compose.onNodeWithText("色情低俗").performScrollTo().performClick()
        compose.onNodeWithText("提交举报").performClick()
        compose.waitFor("举报已提交")
        assertTrue(server.misc.reports.keys.any { it.startsWith("$me:") && it.endsWith(":${comment.id}") })
    }
}
