package com.obrivex.android.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.obrivex.android.TestServer
import com.obrivex.android.platform.ScannedQrTarget
import com.obrivex.android.platform.parseScannedQrTarget
import com.obrivex.android.ui.LoginQrCaptureActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** QR web login: the scanner page decodes a QR picture, and the signed-in app approves that web login. */
@RunWith(RobolectricTestRunner::class)
class QrWebLoginTest {
    private val server = TestServer.server
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    private fun qrPicture(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val pixels = IntArray(240 * 240) { if (matrix[it % 240, it / 240]) 0xFF000000.toInt() else -1 }
        val bitmap = Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888)
        return File(app.cacheDir, "login-qr.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun View.button(text: String): Button? = when {
        this is Button && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).button(text) }
        else -> null
    }

    @Test
    fun scannedPictureApprovesTheWebLogin() = runBlocking {
        val qr = server.account.newQrSession()
        val intent = ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setCaptureActivity(LoginQrCaptureActivity::class.java).createScanIntent(app)
        val activity = Robolectric.buildActivity(LoginQrCaptureActivity::class.java, intent).setup().get()
        activity.window.decorView.button("从相册选择")!!.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(qrPicture(qr))))
        val scanned = ScanContract().parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent).contents
        assertEquals(qr, scanned)

        val api = signedInApi("13800000611")
        val target = parseScannedQrTarget(scanned) as ScannedQrTarget.WebLogin
        val approval = api.scanWebLogin(target.ticket)
        assertEquals("SCANNED", approval.status)
        api.confirmWebLogin(approval)
        assertEquals("CONFIRMED", server.account.qrSessions.values.single { qr.contains(it.id) }.status)
    }
}
