/*
 * Checks the composer's media upload path from picker to published post. A Gallery content
 * provider registered under the "gallery" authority supplies file names, types and sizes. pick
 * feeds each file's bytes to the resolver, presses the composer's picker button and answers the
 * started activity with the file's uri. A video whose bytes are plain text is picked first, must
 * show an upload failure and is removed. A PNG drawn from an 8 by 6 bitmap is picked next, and its
 * media address must appear before the post is published. The server must then hold one blocked
 * video and one safe image, and only the image may be referenced in the post body.
 */
package com.obrivex.android.community

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import stubs.server.HttpsFront

/**
 * Media in the composer's body: picked files upload to the stand-in; a video whose bytes are not a
 * video is refused by the stand-in's scan and shows its failure, a picture lands in the published post.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityComposerMediaTest : CommunityHarness() {
    private val server = TestServer.server

    /** The gallery the pickers answer from: each file's name, type and bytes by the uri's last segment. */
    private class Gallery(val files: Map<String, Triple<String, String, ByteArray>>) : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type is the map entry's second element; a last segment that is not a key yields
         * null.
         */
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.second
        /**
         * The cursor always has display-name and size columns, but gets a row only when the uri's
         * last segment is a key of files. The size is the byte count: 18 for the text "not a video
         * at all".
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                files[uri.lastPathSegment]?.let { addRow(arrayOf<Any>(it.first, it.third.size.toLong())) }
            }
        /**
         * Only reads are served: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * The bytes are registered with the shadow resolver before the button is pressed, so the
     * stream exists when the app opens the uri. The wait is for the started-for-result intent.
     * receiveResult then answers that same intent with RESULT_OK and the uri as its data.
     */
    private fun pick(activity: MainActivity, button: String, uri: Uri, bytes: ByteArray) {
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        compose.onNodeWithText(button).performClick()
        compose.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun refusedVideoFailsAndAPictureIsPublished() {
        // A real PNG, encoded at quality 100 from an 8 by 6 ARGB bitmap, so the picture's bytes
        // match its declared image/png type.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Plain text bytes that are listed below as video/mp4, so their content does not match
        // their type.
        val fake = "not a video at all".toByteArray()
        ShadowContentResolver.registerProviderInternal("gallery", Gallery(mapOf(
            "clip" to Triple("clip.mp4", "video/mp4", fake),
            "shot" to Triple("shot.png", "image/png", png),
        )))
        // The app takes only https media addresses: the stand-in gives them through its HTTPS front.
        HttpsFront(server).start()
        signInBeforeStart("13912380005")
        val activity = compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.until { compose.onAllNodes(hasContentDescription("发布帖子")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("发布帖子").performClick()
        compose.waitFor("发帖")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("带图的攻略")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("第三关的钥匙在二楼柜子里")

        pick(activity, "视频", Uri.parse("content://gallery/clip"), fake)
        // The failure names the file and the mismatch between content and type; 30 s leaves time
        // for the upload and the server's check.
        compose.waitFor("clip.mp4 上传失败：文件内容与类型不符", 30_000)
        // Removing the failed video is what keeps its media path out of the post, as checked at
        // the end.
        compose.onNodeWithText("移除").performClick()

        pick(activity, "图片", Uri.parse("content://gallery/shot"), png)
        // The picture counts as inserted only once its server media path appears in the editor.
        compose.waitFor("/api/public/assets/media/", 30_000)
        // The composer's list holds the editor, then the settings with the publish button.
        compose.until {
            // More than one scrollable list may be on screen, so each one is tried for the
            // "settings" key. The wait also needs the publish button to be present, and it retries
            // until both hold.
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey("settings") }.isSuccess } &&
                compose.onAllNodesWithText("发布帖子").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("发布帖子").performScrollTo().performClick()
        compose.waitFor("已发布")
        val post = server.community.posts.values.single { it.title == "带图的攻略" }
        // single means this test expects exactly one image asset and one mp4 asset among the
        // shared server's assets.
        val picture = server.community.assets.values.single { it.contentType.startsWith("image/") }
        val video = server.community.assets.values.single { it.contentType == "video/mp4" }
        // BLOCKED and SAFE are the statuses the server gave the refused video and the accepted
        // picture.
        assertTrue(video.status == "BLOCKED" && picture.status == "SAFE")
        // The post body links the picture by its id under /api/public/assets/media/ and holds no
        // link to the blocked video's id.
        assertTrue("/api/public/assets/media/${picture.id}" in post.contentHtml && "media/${video.id}" !in post.contentHtml)
    }
}
