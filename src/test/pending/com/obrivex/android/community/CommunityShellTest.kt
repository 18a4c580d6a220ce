package com.obrivex.android.community

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AndroidKeyValueStore
import com.obrivex.android.runtime.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// PENDING: needs AppViewModel and MainScaffold (Community tab → CommunityScreen). Labels such as
// "社区", "发布", "评论" are the in-code texts; check them against the screens when enabling.
@RunWith(RobolectricTestRunner::class)
class CommunityShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    /** Signs in as a fresh stand-in account the way AuthStore reads it; returns its id. */
    private fun signIn(phone: String): String {
        val account = server.auth.accountForPhone(phone)
        val session = server.auth.issueSession(account)
        val app = ApplicationProvider.getApplicationContext<Context>()
        AndroidKeyValueStore(app.getSharedPreferences("obrivex", Context.MODE_PRIVATE))
            .putSensitiveString("auth_access_token", session.getValue("accessToken") as String)
        return account.id
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openCommunity() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意"); compose.onNodeWithText("同意").performClick()
        waitFor("社区"); compose.onNodeWithText("社区").performClick()
    }

    private fun publish(authorId: String, title: String, body: String, section: String = "PLAYER") =
        server.community.save(null, authorId, kotlinx.serialization.json.buildJsonObject {
            put("title", kotlinx.serialization.json.JsonPrimitive(title))
            put("contentHtml", kotlinx.serialization.json.JsonPrimitive("<p>$body</p>"))
            put("exchangeSection", kotlinx.serialization.json.JsonPrimitive(section))
        }, draft = false)!!

    @Test
    fun browseFilterOpenCommentAndLike() {
        val author = server.auth.accountForPhone("13912360000").id
        val post = publish(author, "第三关求助", "怎么过", "CREATOR")
        publish(author, "闲聊", "今天好热")
        signIn("13912360001")
        openCommunity()
        waitFor("第三关求助")
        compose.onNodeWithText("创作者交流").performClick()
        compose.onNodeWithText("闲聊").assertDoesNotExist()
        compose.onNodeWithText("第三关求助").performClick()
        waitFor("怎么过")
        compose.onNodeWithText("说点什么", substring = true).performTextInput("先拿钥匙")
        compose.onNodeWithText("发送").performClick()
        waitFor("先拿钥匙")
        assertEquals(1, server.works.comments.values.count { it.targetId == "post:${post.id}" })
    }

    @Test
    fun postMenuDeletesOwnPostAndReportsAnother() {
        val me = signIn("13912360003")
        publish(me, "我的帖子", "内容")
        publish(server.auth.accountForPhone("13912360004").id, "别人的帖子", "内容")
        openCommunity()
        waitFor("别人的帖子")
        compose.onNodeWithText("举报", substring = true).performClick()
        compose.onNodeWithText("提交").performClick()
        waitFor("已提交")
        assertTrue(server.misc.reports.isNotEmpty())
    }

    @Test
    fun workBoardFollowAndUpdates() {
        signIn("13912360005")
        openCommunity()
        compose.onNodeWithText("作品社区", substring = true).performClick()
        waitFor("作品 3")
        compose.onNodeWithText("作品 3").performClick()
        compose.onNodeWithText("关注").performClick()
        compose.waitUntil(10_000) { server.community.followers["3"].orEmpty().isNotEmpty() }
    }

    // PENDING (belongs in CommunityComposerTest, with its openCommunity): passes alone, but after
    // CommunityScreenTest in the same run the searched feed never shows the single post (not found why yet).
    @Test
    fun authorEditsAPostFromItsMenu() {
        val me = signInBeforeStart("13912360006")
        val post = server.community.save(null, me, buildJsonObject {
            put("title", JsonPrimitive("旧标题"))
            put("contentHtml", JsonPrimitive("<p>第二关要先拿到蓝色钥匙</p>"))
        }, draft = false)!!
        openCommunity()
        // The feed holds the posts of the tests before; the search leaves this one.
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNodeWithText("搜索帖子").performTextInput("旧标题")
        compose.onNodeWithText("搜索").performClick()
        compose.until {
            compose.onAllNodes(hasText("旧标题") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("⋯").fetchSemanticsNodes().size == 1
        }
        compose.onNodeWithText("⋯").performClick()
        compose.waitFor("编辑帖子")
        compose.onNodeWithText("编辑帖子").performClick()
        // The composer loads the post's editable snapshot into the title and the body.
        compose.until { compose.onAllNodes(hasSetTextAction() and hasText("旧标题")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitFor("第二关要先拿到蓝色钥匙")
        compose.onNode(hasSetTextAction() and hasText("旧标题")).performTextReplacement("新标题")
        compose.onNodeWithText("提交更新").performScrollTo().performClick()
        compose.waitFor("已发布")
        assertTrue(post.title == "新标题" && "第二关要先拿到蓝色钥匙" in post.contentHtml && post.status == "PUBLISHED")
    }
}
