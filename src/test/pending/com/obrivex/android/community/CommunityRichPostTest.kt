package com.obrivex.android.community

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// PENDING: needs ui/CommunityDocumentView.kt in the build (it waits on CommunityInlineVideo, which
// waits on PlatformVideoPlayer_android.kt) and CommunityPostDetail drawing the post body with
// CommunityDocumentBody(current.content) in place of its plain documentText().
@RunWith(RobolectricTestRunner::class)
class CommunityRichPostTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aPostWithRichContentRendersItsRunsAndBlocks() {
        val author = server.auth.accountForPhone("13912380000").id
        server.community.save(null, author, buildJsonObject {
            put("title", JsonPrimitive("富文本帖子"))
            put("contentHtml", JsonPrimitive("<h2>攻略</h2><p>先拿<strong>钥匙</strong>再开<a href=\"https://example.org/door\">门</a></p><ol start=\"3\"><li>第一步</li></ol>"))
        }, draft = false)!!
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val tab = isSelectable() and hasText("社区")
        compose.waitUntil(15_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() || compose.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty() }
        if (compose.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("同意").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab).performClick()
        waitFor("富文本帖子"); compose.onNodeWithText("富文本帖子").performClick()
        // The heading and the paragraph's runs (bold, link) are drawn as their own texts, the list
        // counts from its start.
        waitFor("攻略"); waitFor("先拿钥匙再开门"); waitFor("3.")
    }
}
