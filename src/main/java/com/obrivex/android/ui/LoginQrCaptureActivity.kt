/*
 * Shows the login QR scanner: a zxing-android-embedded camera view driven by CaptureManager, with
 * a button at the bottom for picking a photo instead. CaptureManager is built after setContentView
 * in onCreate, and the later lifecycle callbacks hand off to it. A decoded photo is returned as an
 * Intent with the scan action and result extra, then the activity finishes.
 */
package com.obrivex.android.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * The scanner page that rememberLoginQrScanner opens through ScanContract: the camera preview of
 * zxing-android-embedded, plus a button that picks a QR picture from the photo library and decodes
 * it with decodeLoginQrPixels. Either way the text goes back as the scan result.
 */
class LoginQrCaptureActivity : ComponentActivity() {
    private lateinit var capture: CaptureManager
    private lateinit var barcodeView: DecoratedBarcodeView
    /**
     * Registered as a field so registration happens before the activity starts. A null uri, as
     * when the picker is cancelled, does nothing.
     */
    private val pickPhoto = registerForActivityResult(LoginQrPhotoContract()) { uri -> if (uri != null) decodePhoto(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        barcodeView = DecoratedBarcodeView(this)
        val root = FrameLayout(this)
        root.addView(barcodeView)
        root.addView(
            Button(this).apply {
                text = "从相册选择"
                setOnClickListener { pickPhoto.launch(Unit) }
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
        )
        setContentView(root)
        capture = CaptureManager(this, barcodeView)
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.decode()
    }

    private fun decodePhoto(uri: Uri) {
        val text = try {
            // A null stream, or data that BitmapFactory cannot decode, leaves text null and shows
            // the no-QR toast. The stream is closed after decoding.
            val bitmap = contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            bitmap?.let {
                // Holds one ARGB int per pixel, row by row; a 1000×800 photo needs 800,000 ints.
                val pixels = IntArray(it.width * it.height)
                it.getPixels(pixels, 0, it.width, 0, 0, it.width, it.height)
                decodeLoginQrPixels(it.width, it.height, pixels)
            }
        } catch (e: IllegalArgumentException) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            return
        } catch (_: Exception) {
            null
        }
        if (text == null) {
            Toast.makeText(this, "未识别到二维码，请换一张图片", Toast.LENGTH_SHORT).show()
            return
        }
        setResult(RESULT_OK, android.content.Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, text))
        finish()
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    /**
     * The barcode view sees key events first; those it does not handle go to the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
}
