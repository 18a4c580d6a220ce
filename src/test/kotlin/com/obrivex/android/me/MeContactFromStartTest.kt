/*
 * Follows the More tab's side menu to the contact page, checks that the group number is copied,
 * then sends feedback with one screenshot. The copy is read back from the system ClipboardManager.
 * The screenshot takes the same content-resolver and activity-result route as a real gallery pick.
 * After 提交反馈 the app shows 反馈编号, and the server's last feedback record must hold the typed
 * description and an image count of 1.
 */
package com.obrivex.android.me

import com.obrivex.android.startApp
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed in, from the app's start: the side menu's 联系与反馈 copies the QQ group's number, then sends feedback with a screenshot to the stand-in and shows its receipt. */
@RunWith(RobolectricTestRunner::class)
class MeContactFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun feedbackFromTheSideMenuIsSent() {
        signInBeforeStart("13900000303")
        val activity = compose.startApp()
        compose.tab("更多").performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitFor("联系与反馈")
        compose.onNodeWithText("联系与反馈").performScrollTo().performClick()
        // The group page: the official group's number is copied.
        compose.waitFor("复制 QQ 群号")
        // substring = true lets the node match when its text holds more than these words.
        compose.onNodeWithText("复制 QQ 群号", substring = true).performScrollTo().performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // This is polled because the copy can land after the click, and a missing clip or item
        // reads as null, which keeps the wait going.
        compose.until { clipboard?.primaryClip?.getItemAt(0)?.text?.toString() == "1000000002" }
        compose.onNodeWithText("意见反馈").performScrollTo().performClick()
        compose.waitFor("问题描述")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("打开作品时黑屏")
        // A screenshot from the gallery: the picker's answer is a picture the content resolver serves.
        val picture = Uri.parse("content://gallery/feedback-shot")
        // These bytes are not a picture, yet this path still counts them as one attached image, as
        // the 1/5 counter and the images field show.
        shadowOf(activity.contentResolver).registerInputStream(picture, ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        compose.onNodeWithText("上传图片").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))
        // 1/5 shows that the one image was attached, out of the five the counter allows.
        compose.waitFor("1/5")
        compose.onNodeWithText("提交反馈").performScrollTo().performClick()
        compose.waitFor("反馈编号")
        // last() takes the most recent record, which is this test's as long as no other feedback
        // was sent in between.
        val sent = server.misc.feedback.last()
        assertEquals("打开作品时黑屏", sent["description"])
        assertEquals("1", sent["images"])
    }
}
