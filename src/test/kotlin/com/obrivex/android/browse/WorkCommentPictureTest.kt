package com.obrivex.android.browse

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import stubs.server.HttpsFront

/**
 * From the app's start, a comment on a work's page carries a picture picked in its composer: while
 * the service has picture comments closed the upload fails and keeps the picture; once open again,
 * 重试 uploads it and the comment reaches the stand-in with it.
 */
// Effects resume on the main thread, as on a device (see WorkReviewFromStartTest).
@RunWith(RobolectricTestRunner::class)
class WorkCommentPictureTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val server = TestServer.server

    /** The gallery the picker answers from. */
    private class Gallery(val name: String, val bytes: ByteArray) : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(name, bytes.size.toLong())) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
    private fun waitUntil(condition: () -> Boolean) = compose.until(60_000) { compose.mainClock.advanceTimeBy(100); condition() }

    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    private fun scrollTo(key: String) = waitUntil {
        val lists = compose.onAllNodes(hasScrollToKeyAction())
        (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(key) }.isSuccess }
    }

    @Test
    fun aPictureWhoseUploadFailedIsRetriedAndPostedWithTheComment() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        ShadowContentResolver.registerProviderInternal("gallery", Gallery("shot.png", png))
        // The app takes only https media addresses: the stand-in gives them through its HTTPS front.
        HttpsFront(server).start()
        FakeAndroidKeyStore.install()
        val me = signInBeforeStart("13800000761")
        server.works.commentImagesOpen = false
        compose.mainClock.autoAdvance = false
        val activity = compose.startApp()
        waitFor("作品 22")
        compose.onAllNodesWithText("作品 22").onFirst().tap()
        waitFor("作品详情")
        scrollTo("comment-tabs:22")
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("有什么想法，展开说说")).onLast().tap() }.isSuccess }
        waitUntil { compose.onAllNodes(hasContentDescription("图片") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val uri = Uri.parse("content://gallery/shot")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        compose.onAllNodes(hasContentDescription("图片") and hasClickAction()).onLast().tap()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Closed for pictures: the upload fails and the picture is kept for a retry.
        waitFor("图片已保留")
        server.works.commentImagesOpen = true
        compose.onAllNodes(hasClickAction() and hasText("重试")).onLast().tap()
        waitUntil { compose.onAllNodes(hasClickAction() and hasText("重试")).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("第三关的截图")
        // The send button takes the typed text once the composer has drawn it.
        waitUntil { compose.onAllNodes(hasClickAction() and hasText("发送") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasText("发送") and isEnabled()).onLast().tap()
        waitUntil { server.works.comments.values.any { it.authorId == me && it.content == "第三关的截图" && it.images.isNotEmpty() } }
    }
}
