package com.obrivex.android.community

import com.obrivex.android.startApp
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * A post's rich body as the app opens it from the Community tab: its runs and blocks, and its
 * video node played through the app's player.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityRichPostTest : CommunityHarness() {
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
    fun aPostWithRichContentRendersItsRunsAndBlocks() {
        openPost("13912380000", "富文本帖子", "<h2>攻略</h2><p>先拿<strong>钥匙</strong>再开<a href=\"https://example.org/door\">门</a></p><ol start=\"3\"><li>第一步</li></ol>")
        // The heading and the paragraph's runs (bold, link) are drawn as their own texts, the list
        // counts from its start.
        compose.waitFor("攻略", 60_000); compose.waitFor("先拿钥匙再开门"); compose.waitFor("3.")
    }

    @Test
    fun aPostsLeadingImagesShowAsAPagerAboveItsBodyAndOpenTheViewer() {
        val media = server.baseUrl.replace("http://", "https://") + "/api/public/assets/media"
        openPost("13912380002", "图片帖子", "<p><img src=\"$media/a.png\"></p><p><img src=\"$media/b.png\"></p><p>图片之后的正文</p>")
        // The two leading images are the pager's pages, counted on the page shown.
        compose.waitFor("图片之后的正文", 60_000); compose.waitFor("1/2")
        compose.onAllNodesWithContentDescription("帖子图片").onFirst().performClick()
        compose.until(30_000) { compose.onAllNodesWithContentDescription("关闭").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPostsVideoOpensThePlayerForItsSrcAndReleasesItOnClose() {
        val src = server.baseUrl.replace("http://", "https://") + "/api/public/assets/media/clip.mp4"
        openPost("13912380001", "视频帖子", "<p>看这段</p><video src=\"$src\"></video>")
        compose.waitFor("点击播放视频", 60_000)
        compose.onNodeWithText("点击播放视频").performClick()
        // The fullscreen dialog holds the player view, bound to a player loading the post's src.
        var view: PlayerView? = null
        compose.until(60_000) { view = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::playerViewIn); view?.player != null }
        val player = view!!.player as ExoPlayer
        assertEquals(src, player.currentMediaItem?.localConfiguration?.uri?.toString())
        compose.onNodeWithContentDescription("关闭视频").performClick()
        compose.until(60_000) { player.isReleased }
        assertTrue(view!!.player == null)
    }

    private fun playerViewIn(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerViewIn(view.getChildAt(it)) }
        else -> null
    }
}
