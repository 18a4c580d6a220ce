/*
 * Drives the Community tab while signed out: searching and opening a post, trying to comment,
 * trying to follow a work community, and paging the feed. Each test publishes its data on the
 * server first, then enters through openCommunity. A guest's attempt to comment or follow must
 * land on the phone sign-in screen and leave the server with no comment or follower.
 */
package com.obrivex.android.community

import com.obrivex.android.startApp
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Community tab of the app's shell against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityScreenTest : CommunityHarness() {
    private val server = TestServer.server

    /** The screens load images; the app's theme in the next test sets the image loader afresh. */
    private fun publish(authorId: String, title: String, body: String) =
        server.community.save(null, authorId, buildJsonObject {
            put("title", JsonPrimitive(title))
            // Callers pass plain text, which is wrapped in one paragraph element as the post's
            // HTML.
            put("contentHtml", JsonPrimitive("<p>$body</p>"))
        }, draft = false)!!

    /** From the app's start: the startup gate, then the Community tab of the shell. */
    private fun openCommunity() {
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
    }

    @Test
    fun guestSearchesAndOpensAPostAndIsAskedToSignInToComment() {
        val author = server.auth.accountForPhone("13912370000").id
        // Only this post is kept, since the final check looks for comments aimed at its id.
        val post = publish(author, "第三关求助", "钥匙在哪")
        publish(author, "今天好热", "闲聊几句")
        openCommunity()
        compose.waitFor("今天好热")

        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNodeWithText("搜索帖子").performTextInput("第三关")
        // The query is typed into the 搜索帖子 field and submitted with the 搜索 text button; the
        // earlier 搜索 match was a content description, not text.
        compose.onNodeWithText("搜索").performClick()
        // The unrelated post disappearing shows the results replaced the full feed; waitUntil
        // throws if that takes more than 15 seconds.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("今天好热").fetchSemanticsNodes().isEmpty() }
        compose.waitFor("第三关求助")

        compose.onNodeWithText("第三关求助").performClick()
        compose.waitFor("说点什么")
        compose.waitFor("还没有公开评论")
        // The footer's comment input opens the comment box.
        compose.onNodeWithText("说点什么", substring = true).performClick()
        compose.waitFor("发送")
        compose.onNodeWithText("说点什么", substring = true).performTextInput("先去二楼")
        compose.onNodeWithText("发送").performClick()
        // No sign-in happened, so sending leads to the phone sign-in screen instead of posting the
        // comment.
        compose.waitFor("手机号登录")
        assertTrue(server.works.comments.values.none { it.targetId == "post:${post.id}" })
    }

    @Test
    fun guestPicksAWorkCommunityAndIsAskedToSignInToFollowIt() {
        val work = server.works.works.values.first()
        openCommunity()
        compose.onNodeWithText("作品社区").performClick()
        compose.waitFor(work.name)
        // The work's name may appear in more than one node, so the first match is taken.
        compose.onAllNodesWithText(work.name).onFirst().performClick()
        compose.waitFor("+ 关注作品")
        compose.onNodeWithText("+ 关注作品").performClick()
        compose.waitFor("手机号登录")
        // orEmpty makes a work with no follower entry count as zero followers.
        assertTrue(server.community.followers[work.id].orEmpty().isEmpty())
    }

    @Test
    fun guestLoadsMoreOfTheFeedPastItsFirstPage() {
        val author = server.auth.accountForPhone("13912370001").id
        (1..23).forEach { publish(author, "翻页帖子 %02d".format(it), "第 $it 篇") }
        openCommunity()
        // With 23 posts and 20 per page, 翻页帖子 23 is expected on the first page while 01 is not,
        // which the next line asserts; %02d keeps every number two digits wide.
        compose.waitFor("翻页帖子 23", 60_000)
        assertTrue(compose.onAllNodesWithText("翻页帖子 01").fetchSemanticsNodes().isEmpty())
        // The feed's first page holds 20 posts; its end offers the next page.
        val feed = hasScrollToNodeAction() and hasAnyDescendant(hasText("翻页帖子", substring = true))
        compose.onNode(feed).performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performSemanticsAction(SemanticsActions.OnClick)
        // Scrolling to 翻页帖子 01 throws until the next page has added it, so runCatching turns each
        // failed try into false.
        compose.until(60_000) { runCatching { compose.onNode(feed).performScrollToNode(hasText("翻页帖子 01")) }.isSuccess }
    }
}
