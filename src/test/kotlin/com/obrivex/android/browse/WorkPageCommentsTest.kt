package com.obrivex.android.browse

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start, a work's page on Home lists the work's comments from the stand-in: a
 * thread's reply opens under its comment, and the author-only filter keeps just the thread the
 * work's author answered.
 */
@RunWith(RobolectricTestRunner::class)
class WorkPageCommentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
    private fun waitUntil(condition: () -> Boolean) = compose.until(20_000, condition)

    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Scrolls whichever list holds [key] (the page's comment list lies over the feed). */
    private fun scrollTo(key: String) = waitUntil {
        val lists = compose.onAllNodes(hasScrollToKeyAction())
        (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(key) }.isSuccess }
    }

    @Test
    fun aWorksPageListsItsCommentsAndOpensAReplyThread() {
        val server = TestServer.server
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000721")
        val me = server.auth.accounts.values.single { it.phone == "13800000721" }
        val work = server.works.works.getValue("22")
        val answered = server.works.addComment(null, "22", me.id, "有回复的评论", "", emptyList())
        server.works.addComment(null, "22", work.authorId, "作者的回复", answered.id, emptyList())
        val alone = server.works.addComment(null, "22", me.id, "没有回复的评论", "", emptyList())
        compose.mainClock.autoAdvance = false
        compose.startApp()
        waitFor("作品 22")
        compose.onAllNodesWithText("作品 22").onFirst().performClick()
        waitFor("作品详情")
        compose.mainClock.advanceTimeBy(1_000)
        // The page's comment tabs follow its sections in its list; the page is taller than the
        // test's screen, so controls are clicked through their click actions.
        scrollTo("comment-tabs:22")
        waitFor("只看作者")

        scrollTo("work-comment:${alone.id}")
        waitFor("没有回复的评论")
        scrollTo("work-comment:${answered.id}")
        waitFor("有回复的评论")
        compose.onNodeWithText("展开1条回复").tap()
        waitFor("作者的回复")

        scrollTo("comment-tabs:22")
        compose.onNodeWithText("只看作者").tap()
        gone("没有回复的评论")
        scrollTo("work-comment:${answered.id}")
        waitFor("作者的回复")
    }
}
