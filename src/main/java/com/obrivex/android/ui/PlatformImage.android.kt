/*
 * Turns base64 image text into Compose bitmaps and offers a composable picker that gets image
 * bytes from the gallery or the camera. Both launchers hand a content URI to readUri, which copies
 * the stream on the IO dispatcher under a 40 MB cap and then passes the bytes and MIME type to the
 * latest onPicked. Read failures surface as toasts. takePhoto stores its target URI in camUri
 * before launching the camera, because the camera result callback reads that URI back.
 */
package com.obrivex.android.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun decodeBase64Image(data: String): ImageBitmap? = try {
    // Keeps only the text after "base64," when a data-URI prefix is present; without the marker
    // the whole string is decoded.
    val base64 = data.substringAfter("base64,", data)
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    // Undecodable bytes give null here, and bad base64 throws and is caught, so callers only see
    // null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
} catch (e: Exception) { null }

@Composable
fun rememberImageAttachPicker(onPicked: (ByteArray, String) -> Unit): ImageAttachPicker {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The remembered picker and launcher callbacks always invoke the most recent onPicked lambda.
    val callback by rememberUpdatedState(onPicked)
    val camUri = remember { mutableStateOf<Uri?>(null) }
    fun readUri(uri: Uri, fallbackMime: String) {
        scope.launch {
            try {
                val read = withContext(Dispatchers.IO) {
                    val mime = ctx.contentResolver.getType(uri) ?: fallbackMime
                    val raw = ctx.contentResolver.openInputStream(uri)?.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Reject images larger than 40 MB
                            require(out.size() + read <= 40 * 1024 * 1024) {
                                "图片不能超过 40MB"
                            }
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    } ?: error("无法读取图片，请重新选择")
                    raw to mime
                }
                callback(read.first, read.second)
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope does not show an error toast.
                throw e
            } catch (e: Exception) {
                showToast(e.message ?: "无法读取图片，请重新选择")
            }
        }
    }
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { readUri(it, "image/jpeg") }
    }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        if (ok) camUri.value?.let { readUri(it, "image/jpeg") }
    }
    // Built once with no keys, so it keeps the first composition's context and launchers.
    return remember {
        object : ImageAttachPicker {
            override fun takePhoto() {
                val file = File(ctx.cacheDir, "cam_${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                camUri.value = uri
                // Launch failures, such as no camera activity, are swallowed.
                runCatching { cameraLauncher.launch(uri) }
            }
            override fun pickFromGallery() {
                galleryLauncher.launch("image/*")
            }
        }
    }
}
