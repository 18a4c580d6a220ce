/*
 * Returns a lambda that opens the QR camera scanner and passes the scanned text or null to the
 * latest callbacks; an active flag stops both launching and result delivery once the composable
 * leaves composition.
 */
package com.obrivex.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@Composable
internal fun rememberLoginQrScanner(
    onResult: (String?) -> Unit,
    onError: (String) -> Unit
): () -> Unit {
    // Updated states let the launcher callback and returned lambda call the newest onResult and
    // onError without being recreated.
    val currentOnResult = rememberUpdatedState(onResult)
    val currentOnError = rememberUpdatedState(onError)
    val active = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        active.value = true
        // Cleared on dispose so a scan result arriving after the screen is gone is dropped.
        onDispose { active.value = false }
    }
    val contract = ScanContract()
    val launcher = rememberLauncherForActivityResult(contract) { result ->
        // Null contents mean the scanner was left without a code; the caller closes on it.
        if (active.value) currentOnResult.value(result.contents)
    }
    return {
        if (active.value) {
            try {
                launcher.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setCaptureActivity(LoginQrCaptureActivity::class.java)
                        .setPrompt("扫描作品分享码或网页登录码")
                        .setBeepEnabled(false)
                        .setBarcodeImageEnabled(false)
                )
            } catch (_: Exception) {
                // Any failure to start the scanner goes to onError instead of propagating.
                currentOnError.value("扫码页面无法打开，请稍后重试")
            }
        }
    }
}
