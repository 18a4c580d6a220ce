/*
 * Copies media or files the user picks from system pickers into app storage, checks them, and
 * hands each one to the caller as a CommunityMediaFile. Each launcher's result starts a coroutine
 * that runs receive, which brackets the whole batch with onBusy(true) and onBusy(false). For each
 * URI, receive reads the name and size, pre-validates, and copies with a byte cap. Photos are then
 * decoded, and formats other than JPEG, PNG, WebP or GIF are converted to an upright JPEG before
 * the final size check. A file that fails or is cancelled is deleted, and its error goes to
 * onError while the rest of the batch goes on.
 */
package com.obrivex.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.platform.validateCommunityMedia
import com.obrivex.android.platform.validateDirectMessageAttachment
import com.obrivex.android.platform.validatePostAttachment
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns a picker whose four methods open the system pickers; results reach the caller only
 * through onPicked, onError and onBusy.
 */
@Composable
fun rememberCommunityMediaPicker(
    onPicked: (CommunityMediaFile) -> Unit,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit,
    videoMaxMb: Long,
): CommunityMediaPicker {
    val context: Context = LocalContext.current
    // The picker object is remembered once, so it reads these delegates to always call the newest
    // lambdas passed in, not the ones from the first composition.
    val currentOnPicked by rememberUpdatedState(onPicked)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnBusy by rememberUpdatedState(onBusy)
    // This scope belongs to the composition; leaving it cancels any batch in progress, and the
    // finally blocks then delete partial files and clear busy.
    val scope = rememberCoroutineScope()
    suspend fun receive(
        uris: List<Uri>,
        document: Boolean,
        audioDocument: Boolean = false,
    ) {
        currentOnBusy(true)
        try {
            // URIs are handled one at a time and at most nine per batch. A failure in one is
            // reported and the loop moves on to the next.
            uris.take(9).forEach { uri ->
                var stored: File? = null
                try {
                    // Querying, copying, decoding and validation all run on the IO dispatcher;
                    // onPicked runs back on the scope's dispatcher.
                    val file = withContext(Dispatchers.IO) {
                        val resolver = context.contentResolver
                        var mime = resolver.getType(uri).orEmpty().lowercase()
                        var name = "media"
                        var size = -1L
                        // If the provider returns no cursor or no row, the name stays "media" and
                        // the size stays -1 (unknown).
                        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                name = cursor.getString(0) ?: name
                                if (!cursor.isNull(1)) size = cursor.getLong(1)
                            }
                        }
                        val photo = !document && !audioDocument && (mime.startsWith("image/") || name.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif", "avif", "bmp"))
                        if (document) mime = "application/octet-stream"
                        if (document) {
                            // With an unknown size, 1 byte is passed, so this early check mostly
                            // covers name and type; the real size is checked after copying.
                            validatePostAttachment(name, size.takeIf { it >= 0 } ?: 1L)?.let {
                                throw IllegalArgumentException(it)
                            }
                        } else if (audioDocument) {
                            validateDirectMessageAttachment(CommunityMediaFile("", name, mime, size.takeIf { it >= 0 } ?: 1L))?.let {
                                throw IllegalArgumentException(it)
                            }
                        } else {
                            // Every photo is pre-checked as image/jpeg, so a HEIC or BMP is not
                            // rejected here for its format, since it may be converted to JPEG
                            // later.
                            validateCommunityMedia(if (photo) "image/jpeg" else mime, size.takeIf { it >= 0 } ?: 1L, videoMaxMb)?.let {
                                throw IllegalArgumentException(it)
                            }
                        }

                        val dir = communityMediaDirectory().toString()
                        // Keeps up to 8 characters after the last dot, or "bin" when the name has
                        // none; the UUID keeps stored names unique.
                        val extension = name.substringAfterLast('.', "bin").take(8)
                        var dest = File(dir, "${UUID.randomUUID()}.$extension").also { it.parentFile?.mkdirs() }
                        // Set before copying starts, so a partly written file is also deleted if
                        // the copy fails.
                        stored = dest
                        // Byte caps: 50 MiB for attachments and audio, 20 MiB for photos,
                        // otherwise videoMaxMb MiB, e.g. 100 gives 104,857,600 bytes.
                        val limit = if (document || audioDocument) 50L * 1024 * 1024 else if (photo) 20L * 1024 * 1024 else videoMaxMb * 1024 * 1024
                        val input = resolver.openInputStream(uri) ?: throw IllegalStateException("无法读取该文件，请重新选择")
                        input.use { source ->
                            FileOutputStream(dest).use { target ->
                                val buffer = ByteArray(64 * 1024)
                                var copied = 0L
                                while (true) {
                                    // Checked once per 64 KiB chunk, so cancelling stops a large
                                    // copy within one buffer.
                                    coroutineContext.ensureActive()
                                    val read = source.read(buffer)
                                    if (read < 0) break
                                    copied += read
                                    // The cap is checked against the running total before writing,
                                    // so the copy stops as soon as a source turns out bigger than
                                    // its reported size.
                                    if (copied > limit) {
                                        val message = if (document || audioDocument) {
                                            "单个附件不能超过 50 MB"
                                        } else if (photo) {
                                            "单张图片不能超过 20 MB"
                                        } else {
                                            "单个视频不能超过 ${videoMaxMb} MB"
                                        }
                                        throw IllegalArgumentException(message)
                                    }
                                    target.write(buffer, 0, read)
                                }
                            }
                        }

                        // Only photos fill these bounds; for other types the width and height stay
                        // at the options' initial values.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        if (photo) {
                            BitmapFactory.decodeFile(dest.path, bounds)
                            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                                throw IllegalArgumentException("手机无法读取这张图片，请转换为 JPG 或 PNG 后重试")
                            }
                            // The type read from the decoded header replaces the one the provider
                            // reported.
                            mime = bounds.outMimeType.orEmpty().lowercase()
                            val knownExtension = mapOf(
                                "image/jpeg" to "jpg",
                                "image/png" to "png",
                                "image/webp" to "webp",
                                "image/gif" to "gif",
                            )[mime]
                            // This branch covers formats such as HEIC, AVIF or BMP that are not in
                            // the map.
                            if (knownExtension == null) {
                                // Other formats are re-encoded as an upright JPEG, downsampled to at most 4096 px per side.
                                val sample = BitmapFactory.Options().apply { inSampleSize = 1 }
                                // Halves the size until both sides fit, e.g. 9000×6000 gives
                                // sample 2 (4500 is still too wide), then 4, decoding to about
                                // 2250×1500.
                                while (bounds.outWidth / sample.inSampleSize > 4096 || bounds.outHeight / sample.inSampleSize > 4096) sample.inSampleSize *= 2
                                val source = BitmapFactory.decodeFile(dest.path, sample)
                                    ?: throw IllegalStateException("图片转换失败，请重新选择")
                                // EXIF is read from the original copy; if it can't be read, the
                                // image is treated as upright.
                                val orientation = runCatching { ExifInterface(dest.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                                    .getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                                val matrix = Matrix().apply {
                                    when (orientation) {
                                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                                        ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                                        // Transpose is a 90° turn followed by a horizontal mirror;
                                        // transverse does the same with 270°.
                                        ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                                        ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                                        ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(270f); postScale(-1f, 1f) }
                                        ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                                    }
                                }
                                // With an identity matrix this can return the source bitmap
                                // itself, which is why the finally block compares the two before
                                // recycling.
                                val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
                                val converted = File(dest.parentFile, "${UUID.randomUUID()}.jpg")
                                try {
                                    FileOutputStream(converted).use { output ->
                                        if (!oriented.compress(Bitmap.CompressFormat.JPEG, 92, output)) throw IllegalStateException("图片转换失败")
                                    }
                                    // The bounds take the rotated size so the reported dimensions
                                    // match the new JPEG.
                                    bounds.outWidth = oriented.width
                                    bounds.outHeight = oriented.height
                                    // The original is deleted and stored points to the JPEG, so
                                    // cleanup still targets the file that exists.
                                    dest.delete()
                                    dest = converted
                                    stored = converted
                                } catch (error: Exception) {
                                    // A failed conversion removes the half-written JPEG; the
                                    // original is still in stored and is deleted by the outer
                                    // finally.
                                    converted.delete()
                                    throw error
                                } finally {
                                    if (oriented !== source) oriented.recycle()
                                    source.recycle()
                                }
                                // Without a dot the whole name is kept; the base is cut to 150
                                // characters before the new extension.
                                name = name.substringBeforeLast('.', name).take(150) + ".jpg"
                                mime = "image/jpeg"
                            } else {
                                name = name.substringBeforeLast('.', name).take(150) + ".$knownExtension"
                            }
                        }
                        // The same validators run again with the real stored length and the final
                        // name and type.
                        if (document) {
                            validatePostAttachment(name, dest.length())?.let { throw IllegalArgumentException(it) }
                        } else if (audioDocument) {
                            validateDirectMessageAttachment(CommunityMediaFile("", name, mime, dest.length()))?.let {
                                throw IllegalArgumentException(it)
                            }
                        } else {
                            validateCommunityMedia(mime, dest.length(), videoMaxMb)?.let { throw IllegalArgumentException(it) }
                        }
                        // EXIF orientations 5 to 8 turn the image by a quarter, so width and
                        // height are swapped. For example, a 4000×3000 JPEG tagged ROTATE_90 is
                        // reported as 3000×4000. A converted JPEG has no orientation tag, so it is
                        // never swapped.
                        val swapped = runCatching {
                            val orientation = ExifInterface(dest.path).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL,
                            )
                            orientation in 5..8
                        }.getOrDefault(false)
                        CommunityMediaFile(
                            dest.path,
                            name,
                            mime,
                            dest.length(),
                            (if (swapped) bounds.outHeight else bounds.outWidth).coerceAtLeast(0),
                            (if (swapped) bounds.outWidth else bounds.outHeight).coerceAtLeast(0),
                        )
                    }
                    currentOnPicked(file)
                    // The file now belongs to the caller, so finally must not delete it.
                    stored = null
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    currentOnError(error.message ?: "媒体读取失败，请重新选择")
                } finally {
                    stored?.delete()
                }
            }
            // Reported after the first nine are handled, so the allowed items are still delivered.
            if (uris.size > 9) currentOnError("一次最多选择 9 张图片")
        } finally {
            // Runs even on cancellation or an error, so the busy flag is always cleared.
            currentOnBusy(false)
        }
    }
    // Only the image picker allows several picks; the other launchers send a list of at most one
    // URI, or an empty list when the user picks nothing.
    val imagesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { receive(uris, false) }
    }
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        scope.launch { receive(listOfNotNull(uri), false) }
    }
    val audioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        scope.launch { receive(listOfNotNull(uri), document = false, audioDocument = true) }
    }
    // Videos use the same path as images, so a picked image would still count as a photo.
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        scope.launch { receive(listOfNotNull(uri), false) }
    }
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        scope.launch { receive(listOfNotNull(uri), true, false) }
    }
    // With no keys, the same picker instance is returned on every recomposition.
    return remember {
        object : CommunityMediaPicker {
            override fun images(single: Boolean) {
                // If a launch throws, for example because no app can handle the request, the error
                // goes to onError instead of crashing.
                runCatching {
                    if (single) imageLauncher.launch("image/*") else imagesLauncher.launch("image/*")
                }.onFailure { currentOnError("无法打开相册") }
            }

            override fun video() {
                runCatching { videoLauncher.launch("video/*") }.onFailure {
                    currentOnError("无法打开视频选择器")
                }
            }

            override fun attachment() {
                runCatching { documentLauncher.launch(arrayOf("*/*")) }.onFailure {
                    currentOnError("无法打开文件选择器")
                }
            }

            override fun audio() {
                runCatching { audioLauncher.launch("audio/*") }.onFailure {
                    currentOnError("无法打开音频选择器")
                }
            }
        }
    }
}
