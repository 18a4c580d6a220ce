/*
 * Android implementations of the UI helpers the rest of the app calls, covering toasts, back
 * handling, cache paths, settings and legal-page launching, text sharing, speech input and share
 * posters. Most helpers get the application context from AndroidAppHolder and do nothing when it
 * is not set. For posters, savePosterAction and shareAppPoster both run createSharePoster on
 * posterShareScope, then write the PNG to a user-picked document or to a cache file exposed
 * through FileProvider. createSharePoster downloads images through posterImageClient and draws a
 * fixed 1080×1440 layout. It also builds a version 5 QR code in-house: data codewords, then
 * Reed-Solomon error correction over the QrField tables, then module placement and rasterizing.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.core.content.FileProvider
import com.obrivex.android.platform.AndroidGatewayDns
import com.obrivex.android.runtime.AndroidAppHolder
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Only showToast and its main-looper callback read or write these. The id lets a delayed cancel
 * tell whether its toast is still the latest one.
 */
private var activeToastId = 0
private var activeToast: Toast? = null

/**
 * The SupervisorJob keeps one failed poster job from cancelling the others. The scope is not tied
 * to any composition, so a save or share keeps running after the screen goes away.
 */
private val posterShareScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Shared by every poster image download. The whole call is capped at 30 seconds, and redirects are
 * followed even when they switch between http and https.
 */
private val posterImageClient = OkHttpClient.Builder()
    .dns(AndroidGatewayDns.instance)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .callTimeout(30, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()

/**
 * Cancels any toast still showing, then shows a centered custom view that is dismissed after one
 * second. A newer toast bumps activeToastId, so an older delayed callback finds a different id and
 * leaves the newer toast alone.
 */
fun showToast(message: String) {
    val ctx = AndroidAppHolder.appContext ?: return
    activeToast?.cancel()
    val toastId = ++activeToastId
    val toast = Toast(ctx)
    toast.duration = Toast.LENGTH_SHORT
    toast.setGravity(android.view.Gravity.CENTER, 0, 0)

    val horizontalPadding = ctx.dp(28)
    val verticalPadding = ctx.dp(18)
    val textView = TextView(ctx).apply {
        text = message
        textSize = 18f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(Color.WHITE)
        gravity = android.view.Gravity.CENTER
        minWidth = ctx.dp(168)
        // Screen width minus 24dp on each side, but never below the 168dp minimum, so narrow
        // screens still get a valid max ≥ min.
        maxWidth = (ctx.resources.displayMetrics.widthPixels - ctx.dp(48)).coerceAtLeast(ctx.dp(168))
        minHeight = ctx.dp(64)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = ctx.dp(8).toFloat()
            setColor(Color.rgb(37, 41, 51))
        }
        elevation = ctx.dp(6).toFloat()
    }
    toast.view = textView
    toast.show()
    // This cap is shorter than LENGTH_SHORT, so the toast goes away earlier than the system would
    // remove it.
    Handler(Looper.getMainLooper()).postDelayed({
        if (activeToastId == toastId) {
            toast.cancel()
            activeToast = null
        }
    }, 1_000)
    // This is assigned after scheduling, but the callback runs later on the main looper, so it
    // always sees this assignment.
    activeToast = toast
}

/**
 * Rounds to the nearest pixel. For example, density 2.75 makes 28dp 77.0, plus 0.5 gives 77.5,
 * which truncates to 77.
 */
private fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // The callback is active only when the caller enables it and the ambient LocalPageBackEnabled
    // value also allows it.
    BackHandler(enabled = enabled && LocalPageBackEnabled.current) {
        onBack()
    }
}

fun Modifier.excludeSystemBackGesture(): Modifier = systemGestureExclusion()

@Composable
fun rememberAppExiter(): () -> Unit {
    val context = LocalContext.current
    return {
        (context as? Activity)?.finish()
    }
}

fun platformTextStyleNoFontPadding(): PlatformTextStyle =
    PlatformTextStyle(includeFontPadding = false)

fun cacheDirPath(): String? =
    AndroidAppHolder.appContext?.cacheDir?.absolutePath

/**
 * Lists the single video cache directory under the app cache dir. The set is empty before the app
 * context is available.
 */
fun managedVideoCachePaths(): Set<String> =
    AndroidAppHolder.appContext?.let { context ->
        setOf(File(context.cacheDir, "recommendation-video-v1").absolutePath)
    } ?: emptySet()

/**
 * Runs the clear on the IO dispatcher and reports false when there is no app context.
 */
suspend fun clearManagedVideoCache(): Boolean = withContext(Dispatchers.IO) {
    AndroidAppHolder.appContext?.let(RecommendationVideoCache::clear) ?: false
}

/**
 * Opens this app's details page in system settings. FLAG_ACTIVITY_NEW_TASK is needed because the
 * start comes from the application context, not an Activity. Failures are swallowed with no
 * feedback.
 */
fun openSystemSettings() {
    val context = AndroidAppHolder.appContext ?: return
    runCatching {
        context.startActivity(
            Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Returns silently when resolveLegalDocumentTarget gives null. It shows a toast only when starting
 * LegalDocumentActivity throws.
 */
fun launchComplianceLegalUrl(url: String) {
    val context = AndroidAppHolder.appContext ?: return
    val target = resolveLegalDocumentTarget(url) ?: return
    val result = runCatching {
        context.startActivity(
            Intent(context, LegalDocumentActivity::class.java)
                .putExtra("document", target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    if (result.isFailure) showToast("无法打开链接")
}

/**
 * Builds a plain-text ACTION_SEND intent and hands it to ShareTargetReceiver with the onShared
 * callback. Any exception there becomes a toast suggesting the user copy the link instead.
 */
fun shareText(text: String, onShared: () -> Unit) {
    val ctx = AndroidAppHolder.appContext ?: return
    val result = runCatching {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        ShareTargetReceiver.open(ctx, intent, "分享", onShared)
    }
    if (result.isFailure) {
        showToast("无法打开系统分享面板，请尝试复制链接")
    }
}

@Composable
fun savePosterAction(payload: SharePosterPayload): () -> Unit {
    val context = LocalContext.current
    // The application context is captured because the write runs on posterShareScope and can
    // outlive this composition.
    val appContext = context.applicationContext
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
    ) { target ->
        if (target == null) return@rememberLauncherForActivityResult
        showToast("正在保存海报…")
        posterShareScope.launch {
            val saved = runCatching {
                val bitmap = createSharePoster(payload)
                try {
                    // The "wt" mode truncates the file, so replacing an existing document leaves
                    // no trailing bytes from older content. A null stream or a failed compress
                    // throws, which runCatching turns into the failure toast.
                    checkNotNull(appContext.contentResolver.openOutputStream(target, "wt")).use { stream ->
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                    }
                } finally {
                    // The 1080×1440 ARGB bitmap is recycled whether or not the write succeeded.
                    bitmap.recycle()
                }
            }.isSuccess
            withContext(Dispatchers.Main) {
                showToast(if (saved) "海报已保存" else "海报保存失败，请重试")
            }
        }
    }
    return {
        runCatching { launcher.launch(posterFileName(payload)) }
            .onFailure { showToast("无法打开保存面板，请重试") }
    }
}

/**
 * Turns each run of path-unsafe characters or whitespace into one hyphen, trims hyphens from the
 * ends and keeps 48 characters. A blank result falls back to a fixed name. For example, the title
 * "a/b c" becomes "a-b-c-<millis>.png".
 */
private fun posterFileName(payload: SharePosterPayload): String {
    val base = payload.title
        .replace(Regex("""[\\/:*?"<>|\s]+"""), "-")
        .trim('-')
        .take(48)
        .ifBlank { "wovan-work" }
    return "$base-${System.currentTimeMillis()}.png"
}

/**
 * Renders the poster off the main thread and saves it to cache/share-posters. It then exposes the
 * file through FileProvider and opens a system chooser on the main thread. A render or save
 * failure and a chooser failure get different toasts.
 */
fun shareAppPoster(payload: SharePosterPayload, onShared: () -> Unit) {
    val ctx = AndroidAppHolder.appContext ?: return
    val scope = posterShareScope
    showToast("正在生成分享海报…")

    scope.launch {
        val posterUri = runCatching {
            val bitmap = createSharePoster(payload)
            val directory = java.io.File(ctx.cacheDir, "share-posters").apply { mkdirs() }
            val file = java.io.File(directory, posterFileName(payload))
            try {
                file.outputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                }
            } finally {
                bitmap.recycle()
            }
            // The authority must match a FileProvider declared for "<package>.fileprovider", or
            // getUriForFile throws and the generation-failure toast is shown.
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        }.getOrNull()

        withContext(Dispatchers.Main) {
            if (posterUri == null) {
                showToast("海报生成失败，请重试或改用发送链接")
                return@withContext
            }
            val result = runCatching {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, posterUri)
                    // ClipData and FLAG_GRANT_READ_URI_PERMISSION are both set, and the grant flag
                    // is set again on the chooser. This lets the app the user picks read the
                    // content Uri.
                    clipData = ClipData.newUri(ctx.contentResolver, payload.title, posterUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(intent, "分享作品海报")
                ctx.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
            if (result.isFailure) showToast("无法打开系统分享面板")
        }
    }
}

/**
 * Loads the images first, then paints every element onto a new bitmap at fixed coordinates. It
 * throws when a chosen cover URL fails to load, or when the share URL cannot fit in the QR code.
 * The blocking download in loadImage means callers run it on an IO dispatcher.
 */
suspend fun createSharePoster(
    payload: SharePosterPayload,
    loadImage: (String, String) -> Bitmap? = ::downloadPosterBitmap,
): Bitmap {
    val screenshot = payload.screenshotUrls.firstOrNull { it.isNotBlank() }.orEmpty()
    // Picks the first non-blank screenshot, else the cover URL, else the icon URL. Only a
    // screenshot is drawn letterboxed (contain). A cover or icon fills and crops the area.
    val cover = screenshot.ifBlank { payload.coverUrl.ifBlank { payload.iconUrl } }
    val coverBitmap = loadImage(cover, payload.shareUrl)
    // A blank choice is allowed and draws the placeholder art. A non-blank URL that fails to load
    // aborts the whole poster.
    check(cover.isBlank() || coverBitmap != null) { "作品画面加载失败" }
    // The icon may fail to load; drawPosterImage then paints a solid lime square in its place.
    val iconBitmap = loadImage(payload.iconUrl, payload.shareUrl)
    val qrBitmap = createQrCodeBitmap(payload.shareUrl, size = 226)
    check(qrBitmap != null) { "分享链接无法生成二维码" }

    val width = 1080
    val height = 1440
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    paint.color = Color.rgb(39, 40, 34)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

    paint.textAlign = Paint.Align.CENTER
    paint.color = Color.WHITE
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    paint.textSize = 64f
    canvas.drawText("WOVOON", width / 2f, 118f, paint)
    paint.color = Color.argb(165, 255, 255, 255)
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    paint.textSize = 26f
    canvas.drawText("长按识别二维码，直接体验作品", width / 2f, 164f, paint)
    paint.textAlign = Paint.Align.LEFT

    // The image area is 824×738. The white card extends 300px below it, to y=1264, to hold the
    // author, title and body text.
    val coverRect = RectF(128f, 226f, 952f, 964f)
    val body = payload.subtitle.ifBlank { payload.description }.ifBlank {
        "在 Wovoon 发现并立即体验这个作品。"
    }
    paint.shader = null
    paint.color = Color.argb(70, 0, 0, 0)
    // The shadow is the card shape shifted 18px down and drawn first, so only its lower edge shows
    // below the white card.
    canvas.drawRoundRect(RectF(coverRect.left, coverRect.top + 18f, coverRect.right, coverRect.bottom + 318f), 30f, 30f, paint)
    paint.color = Color.WHITE
    canvas.drawRoundRect(RectF(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom + 300f), 30f, 30f, paint)
    canvas.save()
    val cardClip = Path().apply {
        addRoundRect(
            RectF(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom + 300f),
            30f,
            30f,
            Path.Direction.CW,
        )
    }
    // The card clip rounds the top corners of the cover image. Without it, the image's square
    // corners would stick out past the rounded card.
    canvas.clipPath(cardClip)
    drawFeaturedPosterImage(canvas, paint, coverBitmap, coverRect, contain = screenshot.isNotBlank())
    paint.shader = null
    paint.color = Color.WHITE
    // Repaints the lower card area white in case the scaled image or the placeholder spilled below
    // coverRect.
    canvas.drawRect(coverRect.left, coverRect.bottom, coverRect.right, coverRect.bottom + 300f, paint)
    canvas.restore()

    drawPosterImage(canvas, paint, iconBitmap, RectF(162f, 1006f, 254f, 1098f), 24f, Color.rgb(216, 255, 61))
    paint.shader = null
    paint.color = Color.rgb(117, 117, 117)
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    paint.textSize = 28f
    drawEllipsized(canvas, paint, "@${payload.authorName.ifBlank { "Wovoon 创作者" }}", 280f, 1031f, 420f)
    paint.color = Color.rgb(21, 21, 21)
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    paint.textSize = 39f
    // Returns the baseline just below the last title line it drew. The body starts at whichever is
    // lower: 24px under that point, or y=1150. One title line gives 1082+46+24=1152. An empty
    // title gives 1106, so the body starts at 1150.
    val titleBottom = drawPosterWrappedText(canvas, paint, payload.title, 280f, 1082f, 430f, 46f, 2)
    paint.color = Color.rgb(119, 119, 119)
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    paint.textSize = 29f
    drawPosterWrappedText(canvas, paint, body, 162f, maxOf(titleBottom + 24f, 1150f), 520f, 40f, 2)

    paint.color = Color.WHITE
    canvas.drawRoundRect(RectF(682f, 988f, 920f, 1226f), 22f, 22f, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2f
    paint.color = Color.argb(22, 0, 0, 0)
    canvas.drawRoundRect(RectF(682f, 988f, 920f, 1226f), 22f, 22f, paint)
    paint.style = Paint.Style.FILL
    paint.color = Color.BLACK
    if (qrBitmap != null) {
        canvas.drawBitmap(qrBitmap, null, RectF(688f, 994f, 914f, 1220f), paint)
    }
    paint.textAlign = Paint.Align.CENTER
    paint.color = Color.rgb(28, 28, 28)
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    paint.textSize = 23f
    canvas.drawText("扫码打开", 801f, 1258f, paint)

    paint.color = Color.argb(122, 255, 255, 255)
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    paint.textSize = 23f
    canvas.drawText("来自 Wovoon 的作品分享", width / 2f, 1350f, paint)
    paint.textAlign = Paint.Align.LEFT

    // Only the source bitmaps are recycled. The returned poster belongs to the caller, which
    // recycles it after writing.
    listOfNotNull(coverBitmap, iconBitmap, qrBitmap).forEach { source ->
        if (!source.isRecycled) source.recycle()
    }
    return bitmap
}

private fun downloadPosterBitmap(value: String, shareUrl: String): Bitmap? {
    if (value.isBlank()) return null
    val absoluteUrl = runCatching {
        val candidate = URI(value)
        if (candidate.isAbsolute) candidate.toString() else URI(shareUrl).resolve(candidate).toString()
    }.getOrNull() ?: return null
    return runCatching {
        val request = Request.Builder().url(absoluteUrl).get().build()
        posterImageClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            response.body?.byteStream()?.use(BitmapFactory::decodeStream)
        }
    }.getOrNull()
}

private fun drawPosterImage(
    canvas: Canvas,
    paint: Paint,
    bitmap: Bitmap?,
    target: RectF,
    radius: Float,
    fallbackColor: Int,
) {
    // Clips to a rounded rect and center-crops the bitmap into it. A null bitmap gets a solid
    // fallbackColor fill in the same rounded shape.
    canvas.save()
    val clip = Path().apply { addRoundRect(target, radius, radius, Path.Direction.CW) }
    canvas.clipPath(clip)
    if (bitmap == null) {
        paint.color = fallbackColor
        canvas.drawRect(target, paint)
    } else {
        // Center-crop the source to the target's aspect ratio.
        val sourceRatio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        val targetRatio = target.width() / target.height()
        // A source wider than the target keeps full height and trims the sides equally; otherwise
        // it keeps full width and trims top and bottom. For example, a 200×100 bitmap in the 92×92
        // icon slot has ratio 2 > 1, so it crops to Rect(50, 0, 150, 100).
        val source = if (sourceRatio > targetRatio) {
            val cropWidth = (bitmap.height * targetRatio).toInt()
            Rect((bitmap.width - cropWidth) / 2, 0, (bitmap.width + cropWidth) / 2, bitmap.height)
        } else {
            val cropHeight = (bitmap.width / targetRatio).toInt()
            Rect(0, (bitmap.height - cropHeight) / 2, bitmap.width, (bitmap.height + cropHeight) / 2)
        }
        canvas.drawBitmap(bitmap, source, target, paint)
    }
    canvas.restore()
}

/**
 * Fills the target dark, then draws the bitmap centered and scaled. Contain shows the whole image
 * with bars; otherwise the image covers the target and its overflow is clipped. A null bitmap gets
 * a gradient with two centered lines of text.
 */
private fun drawFeaturedPosterImage(
    canvas: Canvas,
    paint: Paint,
    bitmap: Bitmap?,
    target: RectF,
    contain: Boolean,
) {
    canvas.save()
    canvas.clipRect(target)
    paint.shader = null
    paint.color = Color.rgb(17, 18, 15)
    canvas.drawRect(target, paint)
    if (bitmap == null) {
        paint.shader = LinearGradient(
            target.left,
            target.top,
            target.right,
            target.bottom,
            Color.rgb(46, 51, 40),
            Color.rgb(17, 18, 15),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(target, paint)
        paint.shader = null
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.argb(184, 255, 255, 255)
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = 42f
        canvas.drawText("WOVOON", target.centerX(), target.centerY() - 8f, paint)
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.textSize = 28f
        canvas.drawText("扫码打开作品", target.centerX(), target.centerY() + 42f, paint)
        paint.textAlign = Paint.Align.LEFT
        // The early return also has to restore, so that the clip from save() does not stay on the
        // caller's canvas.
        canvas.restore()
        return
    }
    // For a 1080×1920 screenshot in the 824×738 area, contain picks min(0.763, 0.384) = 0.384,
    // giving 415×738 with dark side bars. Cover mode picks 0.763, giving 824×1465, cropped top and
    // bottom.
    val scale = if (contain) {
        minOf(target.width() / bitmap.width, target.height() / bitmap.height)
    } else {
        maxOf(target.width() / bitmap.width, target.height() / bitmap.height)
    }
    val halfWidth = bitmap.width * scale / 2f
    val halfHeight = bitmap.height * scale / 2f
    canvas.drawBitmap(
        bitmap,
        null,
        RectF(
            target.centerX() - halfWidth,
            target.centerY() - halfHeight,
            target.centerX() + halfWidth,
            target.centerY() + halfHeight,
        ),
        paint,
    )
    canvas.restore()
}

private const val SHARE_QR_VERSION = 5
/**
 * Version 5 has 4×5+17 = 37 modules per side. The other constants must match this version and
 * error-correction level; buildShareQrModules and qrDataCodewords rely on these sizes.
 */
private const val SHARE_QR_SIZE = 37
private const val SHARE_QR_FORMAT_BITS = 0x77C4
private const val SHARE_QR_DATA_CODEWORDS = 108
private const val SHARE_QR_ECC_CODEWORDS = 26

/**
 * Exponent and log tables for GF(256) arithmetic, filled once on first use. exp is repeated into
 * 512 entries, so qrMultiply can add two logs (each ≤ 254) and index directly without a modulo.
 */
private object QrField {
    val exp = IntArray(512)
    val log = IntArray(256)

    init {
        var value = 1
        for (index in 0 until 255) {
            exp[index] = value
            log[value] = index
            value = value shl 1
            // When doubling carries past 8 bits, the xor with 0x11D folds the value back into the
            // field. This keeps every exp entry in 1..255.
            if ((value and 0x100) != 0) value = value xor 0x11D
        }
        for (index in 255 until 512) exp[index] = exp[index - 255]
    }
}

/**
 * Returns null when the UTF-8 bytes exceed 106 or the size is not positive. Otherwise it draws the
 * modules inside a 4-module quiet zone at a whole-pixel scale, centered in the bitmap.
 */
private fun createQrCodeBitmap(value: String, size: Int): Bitmap? {
    val data = value.encodeToByteArray()
    // Error-correction level L, byte mode, QR version 5.
    if (data.size > 106 || size <= 0) return null

    val modules = buildShareQrModules(data)
    val margin = 4
    // For size 226, the code is 37+8 = 45 modules, so scale = 226/45 = 5. That maps to 225px,
    // leaving offset 0.5.
    val scale = (size / (SHARE_QR_SIZE + margin * 2)).coerceAtLeast(1)
    val codeSize = SHARE_QR_SIZE + margin * 2
    val mapped = codeSize * scale
    val offset = (size - mapped) / 2f
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint()
    canvas.drawColor(Color.WHITE)
    paint.color = Color.BLACK
    for (row in 0 until SHARE_QR_SIZE) {
        for (column in 0 until SHARE_QR_SIZE) {
            if (modules[row][column]) {
                val left = offset + (column + margin) * scale
                val top = offset + (row + margin) * scale
                // Each module is drawn 0.5px larger so that fractional offsets do not leave
                // hairline gaps between neighbouring dark modules.
                canvas.drawRect(left, top, left + scale + 0.5f, top + scale + 0.5f, paint)
            }
        }
    }
    return bitmap
}

/**
 * Draws the function patterns first, marking each such module in reserved. It then encodes the
 * data and error-correction bits and places them in the modules not yet reserved.
 */
private fun buildShareQrModules(data: ByteArray): Array<BooleanArray> {
    val modules = Array(SHARE_QR_SIZE) { BooleanArray(SHARE_QR_SIZE) }
    val reserved = Array(SHARE_QR_SIZE) { BooleanArray(SHARE_QR_SIZE) }

    // Writes are clipped to the grid, and every write also reserves the module so that data
    // placement skips it.
    fun setModule(row: Int, column: Int, dark: Boolean) {
        if (row !in 0 until SHARE_QR_SIZE || column !in 0 until SHARE_QR_SIZE) return
        modules[row][column] = dark
        reserved[row][column] = true
    }

    // Covers a 9×9 area around each 7×7 finder, so the one-module light separator is set too.
    // Parts that fall outside the grid are skipped at the corners.
    fun drawFinder(row: Int, column: Int) {
        for (y in -1..7) for (x in -1..7) {
            val currentRow = row + y
            val currentColumn = column + x
            if (currentRow !in 0 until SHARE_QR_SIZE || currentColumn !in 0 until SHARE_QR_SIZE) continue
            val inside = y in 0..6 && x in 0..6
            val border = y == 0 || y == 6 || x == 0 || x == 6
            val center = y in 2..4 && x in 2..4
            setModule(currentRow, currentColumn, inside && (border || center))
        }
    }
    drawFinder(0, 0)
    drawFinder(0, SHARE_QR_SIZE - 7)
    drawFinder(SHARE_QR_SIZE - 7, 0)

    // Timing lines run along row 6 and column 6 between the finders, dark on even indices, over
    // indices 8..28.
    for (index in 8 until SHARE_QR_SIZE - 8) {
        setModule(6, index, index % 2 == 0)
        setModule(index, 6, index % 2 == 0)
    }

    fun drawAlignment(centerRow: Int, centerColumn: Int) {
        for (y in -2..2) for (x in -2..2) {
            val max = maxOf(kotlin.math.abs(x), kotlin.math.abs(y))
            setModule(centerRow + y, centerColumn + x, max == 2 || max == 0)
        }
    }
    // Version 5 has one alignment pattern, centered at (30, 30). Rings at distance 2 and the
    // center module are dark.
    drawAlignment(SHARE_QR_SIZE - 7, SHARE_QR_SIZE - 7)

    fun formatBit(index: Int): Boolean =
        ((SHARE_QR_FORMAT_BITS ushr index) and 1) != 0
    // The 15 format bits are written twice, once around the top-left finder and once split between
    // the top-right and bottom-left finders. Bit i is read from the constant's low end.
    for (index in 0..5) setModule(index, 8, formatBit(index))
    setModule(7, 8, formatBit(6))
    setModule(8, 8, formatBit(7))
    setModule(8, 7, formatBit(8))
    for (index in 9..14) setModule(8, 14 - index, formatBit(index))
    for (index in 0..7) setModule(8, SHARE_QR_SIZE - 1 - index, formatBit(index))
    for (index in 8..14) setModule(SHARE_QR_SIZE - 15 + index, 8, formatBit(index))
    // The always-dark module next to the bottom-left format area, at (29, 8).
    setModule(SHARE_QR_SIZE - 8, 8, true)

    val dataCodewords = qrDataCodewords(data)
    val ecc = qrReedSolomonRemainder(dataCodewords, SHARE_QR_ECC_CODEWORDS)
    // 108 data codewords plus 26 error-correction codewords give 134 codewords, or 1072 bits, most
    // significant bit first.
    val codewords = dataCodewords + ecc.toList()
    val bits = buildList {
        codewords.forEach { value ->
            for (bit in 7 downTo 0) add(((value ushr bit) and 1) != 0)
        }
    }

    var bitIndex = 0
    var upward = true
    var column = SHARE_QR_SIZE - 1
    // Fills two-column strips from the right edge, going up and down in turn. Column 6 holds the
    // vertical timing line, so when the scan reaches it, it shifts one column left. Free modules
    // left after the bit list runs out get a light bit before masking.
    while (column > 0) {
        if (column == 6) column--
        for (vertical in 0 until SHARE_QR_SIZE) {
            val row = if (upward) SHARE_QR_SIZE - 1 - vertical else vertical
            for (offset in 0..1) {
                val currentColumn = column - offset
                if (reserved[row][currentColumn]) continue
                var dark = bits.getOrElse(bitIndex++) { false }
                // The data mask inverts every data module where row+column is even. It does not
                // touch function patterns.
                if ((row + currentColumn) % 2 == 0) dark = !dark
                modules[row][currentColumn] = dark
            }
        }
        upward = !upward
        column -= 2
    }
    return modules
}

/**
 * Builds the bit stream as mode indicator 4 and an 8-bit length, followed by the raw bytes. It
 * then adds up to 4 terminator bits, zero-fills to a byte boundary and alternates two pad bytes up
 * to 108 codewords. With 106 bytes, 12+848 = 860 bits plus 4 terminator bits makes exactly 864
 * bits, or 108 bytes.
 */
private fun qrDataCodewords(data: ByteArray): List<Int> {
    val bits = mutableListOf<Boolean>()
    fun append(value: Int, count: Int) {
        for (index in count - 1 downTo 0) bits += ((value ushr index) and 1) != 0
    }
    append(4, 4)
    append(data.size, 8)
    data.forEach { byte -> append(byte.toInt() and 0xFF, 8) }
    val capacity = SHARE_QR_DATA_CODEWORDS * 8
    repeat(minOf(4, capacity - bits.size).coerceAtLeast(0)) { bits += false }
    while (bits.size % 8 != 0) bits += false
    val result = bits.chunked(8).map { chunk ->
        chunk.fold(0) { value, bit -> (value shl 1) or if (bit) 1 else 0 }
    }.toMutableList()
    var pad = 0
    while (result.size < SHARE_QR_DATA_CODEWORDS) {
        result += if (pad++ % 2 == 0) 0xEC else 0x11
    }
    return result.take(SHARE_QR_DATA_CODEWORDS)
}

/**
 * Polynomial long division over GF(256): each nonzero leading value is cancelled with a scaled
 * copy of the generator. What is left in the last degree slots is the error-correction codeword
 * list.
 */
private fun qrReedSolomonRemainder(data: List<Int>, degree: Int): IntArray {
    val generator = qrGeneratorPolynomial(degree)
    val result = IntArray(data.size + degree)
    data.forEachIndexed { index, value -> result[index] = value }
    for (index in data.indices) {
        val factor = result[index]
        if (factor == 0) continue
        for (term in generator.indices) {
            // The generator's leading coefficient is 1, so this step always zeroes result[index]
            // before the loop moves on.
            result[index + term] = result[index + term] xor qrMultiply(generator[term], factor)
        }
    }
    return result.copyOfRange(data.size, result.size)
}

/**
 * Multiplies out (x + α^i) for i in 0 until degree. Addition is xor, so each factor shifts the
 * coefficients and adds a copy scaled by α^i. The result has degree+1 coefficients, with the
 * leading coefficient 1.
 */
private fun qrGeneratorPolynomial(degree: Int): IntArray {
    var polynomial = intArrayOf(1)
    for (index in 0 until degree) {
        val next = IntArray(polynomial.size + 1)
        polynomial.forEachIndexed { termIndex, coefficient ->
            next[termIndex] = next[termIndex] xor coefficient
            next[termIndex + 1] = next[termIndex + 1] xor qrMultiply(coefficient, QrField.exp[index])
        }
        polynomial = next
    }
    return polynomial
}

private fun qrMultiply(left: Int, right: Int): Int {
    // Zero has no logarithm (log[0] is never set), so zero factors are handled before the table
    // lookup.
    if (left == 0 || right == 0) return 0
    return QrField.exp[QrField.log[left] + QrField.log[right]]
}

/**
 * Collapses whitespace, then drops trailing characters until the text plus "…" fits maxWidth. If
 * nothing fits, only the ellipsis is drawn.
 */
private fun drawEllipsized(
    canvas: Canvas,
    paint: Paint,
    value: String,
    x: Float,
    y: Float,
    maxWidth: Float,
) {
    var text = value.replace(Regex("""\s+"""), " ").trim()
    if (paint.measureText(text) <= maxWidth) {
        canvas.drawText(text, x, y, paint)
        return
    }
    while (text.isNotEmpty() && paint.measureText("$text…") > maxWidth) {
        text = text.dropLast(1)
    }
    canvas.drawText("$text…", x, y, paint)
}

/**
 * Wraps character by character, so text without spaces, such as Chinese, still breaks. The first
 * character of a line is always accepted even if wider than maxWidth. Past maxLines, the last
 * visible line is cut and ellipsized. Returns the y after the drawn lines; for example, two 46px
 * lines from 1082 give 1174.
 */
private fun drawPosterWrappedText(
    canvas: Canvas,
    paint: Paint,
    value: String,
    x: Float,
    y: Float,
    maxWidth: Float,
    lineHeight: Float,
    maxLines: Int,
): Float {
    val text = value.replace(Regex("""\s+"""), " ").trim()
    // Blank text draws nothing and returns y unchanged, so callers measuring from it see no
    // height.
    if (text.isBlank()) return y
    val lines = mutableListOf<String>()
    var line = ""
    for (character in text) {
        val next = line + character
        if (line.isBlank() || paint.measureText(next) <= maxWidth) {
            line = next
        } else {
            lines += line
            line = character.toString()
        }
    }
    if (line.isNotBlank()) lines += line
    val visibleLines = lines.take(maxLines).toMutableList()
    if (lines.size > maxLines && visibleLines.isNotEmpty()) {
        var last = visibleLines.last()
        while (last.isNotEmpty() && paint.measureText("$last…") > maxWidth) {
            last = last.dropLast(1)
        }
        visibleLines[visibleLines.lastIndex] = "$last…"
    }
    visibleLines.forEachIndexed { index, value ->
        canvas.drawText(value, x, y + index * lineHeight, paint)
    }
    return y + visibleLines.size * lineHeight
}

/**
 * The launcher is registered during composition, and the availability check runs once per
 * composition through remember. The returned object starts free-form recognition in Chinese and
 * passes the first non-blank result to onResult.
 */
@Composable
fun rememberSpeechInput(onResult: (String) -> Unit): SpeechInput {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val text = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (!text.isNullOrBlank()) onResult(text)
    }
    val available = remember {
        // An empty query means no installed activity handles speech recognition, so start() shows
        // a toast instead of launching.
        ctx.packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isNotEmpty()
    }
    return remember {
        object : SpeechInput {
            override val available: Boolean = available
            override fun start() {
                if (!available) {
                    showToast("此设备不支持语音识别")
                    return
                }
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "说出你的创意…")
                }
                runCatching { launcher.launch(intent) }
                    .onFailure { showToast("无法启动语音识别") }
            }
        }
    }
}
