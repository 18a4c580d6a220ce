package com.obrivex.android.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Post

/**
 * From the app's start, a work opened on Home shows the first commit's page (WorkDetailCommentListBody):
 * the author box, the run and support rows, the sections, the information block, the community entry
 * and the comment tabs; its 评价 section writes a review and its 攻略 section reads the official guide.
 */
@RunWith(RobolectricTestRunner::class)
class WorkPageFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
    private fun waitUntil(condition: () -> Boolean) = compose.until(30_000, condition)

    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Scrolls whichever list holds [key] (the page's list lies over the feed). */
    private fun scrollTo(key: String) = waitUntil {
        val lists = compose.onAllNodes(hasScrollToKeyAction())
        (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(key) }.isSuccess }
    }

    private fun openWork22() {
        compose.mainClock.autoAdvance = false
        compose.startApp()
        waitFor("作品 22")
        compose.onAllNodesWithText("作品 22").onFirst().performClick()
        waitFor("作品详情")
        compose.mainClock.advanceTimeBy(1_000)
    }

    /** The page's section tabs are a row of its list: scrolled into view, then one is tapped. */
    private fun section(name: String) {
        scrollTo("section-tabs:22")
        waitUntil { compose.onAllNodes(hasClickAction() and hasText(name)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasText(name)).onLast().tap()
    }

    @Test
    fun aWorksPageShowsTheFirstCommitsRows() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000731")
        openWork22()
        waitFor("在线游玩")
        scrollTo("information:22")
        compose.onAllNodes(hasClickAction() and hasText("作品信息")).onFirst().tap()
        waitFor("手机方向")
        waitFor("当前版本")
        scrollTo("community:22")
        waitFor("作品社区")
        scrollTo("comment-tabs:22")
        waitFor("全部评论 0")
        compose.onNodeWithContentDescription("更多").performClick()
        waitFor("分享作品")
        waitFor("举报作品")
    }

    @Test
    fun theReviewEditorKeepsAShortReviewOff() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000732")
        openWork22()
        section("评价")
        waitFor("评论与评分")
        compose.onAllNodes(hasClickAction() and hasText("写评价")).onFirst().tap()
        waitFor("评价内容")
        val field = compose.onAllNodes(hasSetTextAction() and hasText("评价内容", substring = true)).onLast()
        val submit = { compose.onAllNodes(hasClickAction() and hasText("提交")).onLast() }
        // Four characters: the editor keeps its submit off.
        field.performTextReplacement("好玩好玩")
        compose.mainClock.advanceTimeBy(500)
        submit().assertIsNotEnabled()
        field.performTextReplacement("很好玩的作品")
        waitUntil { compose.mainClock.advanceTimeBy(100); runCatching { submit().assertIsEnabled() }.isSuccess }
    }

    @Test
    fun theGuideSectionReadsTheWorksOfficialGuide() {
        val server = TestServer.server
        val author = server.works.works.getValue("22").authorId
        server.community.posts["guide-22"] = Post("guide-22", author).apply {
            title = "通关攻略"; contentHtml = "<p>先向左走</p>"; appId = "22"; postType = "GUIDE"; status = "PUBLISHED"
        }
        openWork22()
        section("攻略")
        waitFor("通关攻略")
        waitFor("进入官方社区查看")
        assertTrue(compose.onAllNodesWithText("作者暂未公开官方攻略。").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theAuthorsPageFromAWorkListsTheirWorks() {
        val server = TestServer.server
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000733")
        val work = server.works.works.getValue("22")
        val authorName = server.auth.accounts.getValue(work.authorId).displayName
        openWork22()
        waitFor(authorName)
        compose.onAllNodes(hasClickAction() and hasText(authorName)).onLast().tap()
        waitFor("+ 关注")
        // Each work is the server's full listing (publicAuthorWorks): its tagline shows, not blanks.
        // The author's list leads with work 1; the work's own page, left behind, no longer counts.
        waitFor("作品 1 的一句话介绍")
    }
}
