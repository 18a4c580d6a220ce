/*
 * Tests the Me tab's 扫一扫 flow by giving the app's scanner activity a QR picture through its
 * gallery button and handing the scanner's result back to MainActivity through Robolectric
 * shadows. Each test signs a phone in before start, opens the Me tab and waits for the profile. It
 * then approves a web login session made on the test server, backs out of the scanner, or scans an
 * unknown code and scans again. Launches are intercepted from the shadow's queue of started
 * activities, so the scanner runs as a separately built activity.
 */
package com.obrivex.android.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.LoginQrCaptureActivity
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * QR web login from the Me tab's 扫一扫: the scanner page (with no camera, a QR picture from the
 * gallery) returns the web login's code, and the signed-in app approves that web login.
 */
@RunWith(RobolectricTestRunner::class)
class QrWebLoginTest : LoginScreenHarness() {
    /**
     * Encodes text as a 240x240 QR matrix and writes it as a lossless PNG in the cache dir; pixel
     * i maps to column i % 240 and row i / 240, opaque black for a set module and -1 (opaque
     * white) otherwise. The file name is fixed, so each call overwrites the last picture.
     */
    private fun qrPicture(app: Context, text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val pixels = IntArray(240 * 240) { if (matrix[it % 240, it / 240]) 0xFF000000.toInt() else -1 }
        val bitmap = Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888)
        return File(app.cacheDir, "login-qr.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals text, or null if
     * none matches.
     */
    private fun View.button(text: String): Button? = when {
        this is Button && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).button(text) }
        else -> null
    }

    /** Hands the scanner page [text] as a QR picture from the gallery and returns its result to the app. */
    private fun scanPicture(text: String) {
        // Waits until MainActivity has recorded the scanner launch, then takes that launch off the
        // shadow's queue.
        compose.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner is built from the intent the app launched, so it gets the app's extras.
        val scanner = Robolectric.buildActivity(LoginQrCaptureActivity::class.java, scan.intent).setup().get()
        scanner.window.decorView.button("从相册选择")!!.performClick()
        val picker = shadowOf(scanner).nextStartedActivityForResult
        // The gallery pick is answered with a file Uri to the generated picture.
        shadowOf(scanner).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(qrPicture(activity, text))))
        // The scanner's own result code and data go back to the app under the original scan
        // intent.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun scannedPictureApprovesTheWebLogin() {
        // newQrSession returns the text to encode; the session is later found by the id that this
        // text contains.
        val qr = server.account.newQrSession()
        signInBeforeStart("13800000611")
        start()
        tab("我的").performClick()
        compose.until { vm.loggedIn.value && vm.profile.value != null }
        compose.onNodeWithText("扫一扫").performClick()
        scanPicture(qr)

        compose.waitFor("浏览器：")
        compose.onAllNodes(hasText("确认登录") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("网页已登录")
        compose.waitFor("完成")
        // single demands that exactly one server session's id appears in the scanned text, and
        // that session is now CONFIRMED.
        assertEquals("CONFIRMED", server.account.qrSessions.values.single { qr.contains(it.id) }.status)
        // 完成 closes the approved dialog.
        compose.onAllNodes(hasText("完成") and hasClickAction()).onLast().performClick()
        compose.until { compose.onAllNodesWithText("网页已登录", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /** Backing out of the scanner without a code closes the dialog, so 扫一扫 opens the scanner again. */
    @Test
    fun backingOutOfTheScannerClosesTheDialog() {
        signInBeforeStart("13800000613")
        start()
        tab("我的").performClick()
        compose.until { vm.loggedIn.value && vm.profile.value != null }
        compose.onNodeWithText("扫一扫").performClick()
        compose.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // A cancelled result with no data takes the place of the scanner's answer.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("扫一扫").performClick()
        // A second scanner launch shows that the dialog closed and 扫一扫 works again.
        compose.until(10_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }

    /** A code that is no web login leaves the dialog on its 扫码 button, which opens the scanner again. */
    @Test
    fun unknownCodeOffersTheScannerAgain() {
        val qr = server.account.newQrSession()
        signInBeforeStart("13800000612")
        start()
        tab("我的").performClick()
        compose.until { vm.loggedIn.value && vm.profile.value != null }
        compose.onNodeWithText("扫一扫").performClick()
        scanPicture("not-a-login-code")

        compose.waitFor("扫码")
        compose.onAllNodes(hasText("扫码") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The session created up front is scanned only now, from the same dialog that refused the
        // unknown code.
        scanPicture(qr)
        compose.waitFor("浏览器：")
    }
}
