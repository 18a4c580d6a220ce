package com.obrivex.android.community

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.TestServer
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A post's page as the app opens it from the Community tab: its header, meta, body and dock. */
@RunWith(RobolectricTestRunner::class)
class CommunityPostPageTest : CommunityHarness() {
    private val server = TestServer.server

    /** Publishes [html] under [title], then opens it from the app's start through the Community feed. */
    private fun openPost(phone: String, title: String, html: String) {
        val author = server.auth.accountForPhone(phone).id
        server.community.save(null, author, buildJsonObject {
            put("title", JsonPrimitive(title))
            put("contentHtml", JsonPrimitive(html))
        }, draft = false)!!
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor(title, 60_000); compose.onNodeWithText(title).performClick()
    }

    @Test
    fun aPostsPageShowsItsMetaAndFavouritesFromItsDock() {
        val viewer = signInBeforeStart("13912380003")
        openPost("13912380002", "收藏的帖子", "<p>这一篇值得收藏</p>")
        // The header's share and menu, the post's category and state, its body and the dock.
        compose.until(60_000) { compose.onAllNodes(hasContentDescription("分享帖子")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitFor("玩家交流"); compose.waitFor("已发布"); compose.waitFor("这一篇值得收藏")
        compose.onNodeWithContentDescription("收藏").performClick()
        val post = server.community.posts.values.single { it.title == "收藏的帖子" }
        compose.until(60_000) { viewer in post.favorites }
        // Another's post offers report in its menu, not edit.
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.waitFor("举报")
        compose.onNodeWithText("编辑").assertDoesNotExist()
    }

    @Test
    fun aPostsTopicSearchesTheFeedAndItsCategoryFiltersIt() {
        signInBeforeStart("13912380003")
        val author = server.auth.accountForPhone("13912380022").id
        server.community.save(null, author, buildJsonObject {
            put("title", JsonPrimitive("别的话题"))
            put("contentHtml", JsonPrimitive("<p>今天天气不错</p>"))
        }, draft = false)!!
        server.community.save(null, author, buildJsonObject {
            put("title", JsonPrimitive("像素小屋"))
            put("contentHtml", JsonPrimitive("<p>像素风的小屋搭好了</p>"))
            put("tags", JsonPrimitive("像素风"))
        }, draft = false)!!
        val activity = compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("别的话题", 60_000)
        compose.waitFor("像素小屋"); compose.onNodeWithText("像素小屋").performClick()
        // The topic closes the post and searches the feed for it, shown in the search row.
        compose.waitFor("#像素风", 60_000)
        compose.onNodeWithText("#像素风").performClick()
        compose.until(60_000) { compose.onAllNodes(hasSetTextAction() and hasText("像素风")).fetchSemanticsNodes().isNotEmpty() }
        compose.until(60_000) { compose.onAllNodesWithText("别的话题").fetchSemanticsNodes().isEmpty() }
        compose.waitFor("像素小屋")
        // The category on the post filters the feed by it; the search row is cleared and folded.
        compose.onNodeWithText("像素小屋").performClick()
        compose.waitFor("#像素风", 60_000)
        compose.onAllNodes(hasClickAction() and hasText("玩家交流")).onLast().performClick()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.until(60_000) { vm.communityCategory.value == "PLAYER" }
        compose.until(60_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aCommentSentFromTheDockShowsUnderThePostAndTheAuthorFilterLeavesItOut() {
        // The one runtime of this class keeps the first sign-in, so the reader is the same viewer.
        val reader = signInBeforeStart("13912380003")
        openPost("13912380004", "求评论的帖子", "<p>说说看法</p>")
        compose.waitFor("全部评论", 60_000)
        compose.onNodeWithText("说点什么", substring = true).performClick()
        compose.waitFor("发送")
        compose.onNode(hasSetTextAction()).performTextInput("第一条评论")
        compose.onNodeWithText("发送").performClick()
        // Sent, the box closes and the comment is a thread of the post's comment list.
        compose.until(60_000) {
            compose.onAllNodesWithText("发送").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("第一条评论").fetchSemanticsNodes().isNotEmpty()
        }
        val post = server.community.posts.values.single { it.title == "求评论的帖子" }
        compose.until(60_000) { server.works.comments.values.any { it.content == "第一条评论" } }
        val comment = server.works.comments.values.single { it.content == "第一条评论" }
        assertEquals("post:${post.id}" to reader, comment.targetId to comment.authorId)
        compose.onNodeWithText("只看作者").performClick()
        compose.waitFor("作者暂未留言", 60_000)
    }
}
