/*
 * Provides a Compose comment editor that draws emoji sprite images over their places in the text
 * and accepts images from the keyboard or the clipboard. CommentTextEditor wraps BasicTextField. A
 * WovoonEmojiEditorContent built from the raw text supplies the displayed text, the offset mapping
 * and the emoji positions, and a draw modifier paints sprite cells at those positions once the
 * layout matches. Edits pass through atomicWovoonEmojiEdit together with the current value before
 * they reach onValueChange. An input interceptor declares image MIME types to the keyboard and
 * wraps the input connection, so committed content and pasted image URIs both go to
 * copyImageFromUri. That function copies the image off the main thread and hands a
 * CommunityMediaFile to the newest onImage callback.
 */
package com.obrivex.android.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.wovoon_emoji_v1
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.imageResource

@Composable
fun CommentTextEditor(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier,
    textStyle: TextStyle,
    editable: Boolean,
    onTextLayout: (TextLayoutResult) -> Unit,
    onImage: (CommunityMediaFile) -> Unit,
    enabled: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These holders let the long-lived interceptor and input connection read the newest onImage
    // and editable values through lambdas without being recreated when those values change.
    val latestOnImage by rememberUpdatedState(onImage)
    val latestEditable by rememberUpdatedState(editable)
    // This is rebuilt only when the raw text changes; its text, offsets and positions feed both
    // the visual transformation and the emoji drawing.
    val content = remember(value.text) { WovoonEmojiEditorContent(value.text) }
    val emojiImage = imageResource(Res.drawable.wovoon_emoji_v1)
    // This keeps the latest layout so the draw lambda can find the glyph boxes; updateLayout sets
    // it.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // It is keyed only on context and scope, so the interceptor survives recompositions, and
    // values that change come in through the updated-state holders above.
    val emojiInputInterceptor = remember(context, scope) {
        object : PlatformTextInputInterceptor {
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                nextHandler: PlatformTextInputSession,
            ): Nothing {
                // On each input session start, the request is replaced with one that builds the
                // default connection and then decorates it.
                nextHandler.startInputMethod(PlatformTextInputMethodRequest { outAttributes ->
                    val delegate = request.createInputConnection(outAttributes)
                    // Declaring these types is what lets the keyboard offer to commit images into
                    // this field.
                    EditorInfoCompat.setContentMimeTypes(
                        outAttributes,
                        arrayOf("image/png", "image/jpeg", "image/gif", "image/webp"),
                    )
                    // Accepts images committed by the keyboard (e.g. stickers).
                    val committer = InputConnectionCompat.OnCommitContentListener { info, flags, _ ->
                        var handled = false
                        // When the editor is not editable, handled stays false, so the keyboard
                        // sees the content as refused.
                        if (latestEditable) {
                            // The read grant is requested before the URI is read and released only
                            // after the copy ends, which is why the release is passed in as the
                            // copy's final callback.
                            val willRequestPermission = flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0
                            try {
                                if (willRequestPermission) info.requestPermission()
                                val contentUri = info.contentUri
                                // The copy runs asynchronously, so handled becomes true once it is
                                // launched, not once it succeeds; copy failures show their own
                                // toast.
                                copyImageFromUri(scope, context, { latestEditable }, { latestOnImage }, contentUri) {
                                    if (willRequestPermission) runCatching { info.releasePermission() }
                                }
                                handled = true
                            } catch (_: Exception) {
                                // If requesting the permission or reading the URI throws, the
                                // content is reported as not handled.
                                showToast("无法读取该表情，请重新选择")
                            }
                        }
                        handled
                    }
                    // The wrapper routes commitContent to committer, and the outer wrapper adds
                    // paste interception on top.
                    val wrapped = InputConnectionCompat.createWrapper(delegate, outAttributes, committer)
                    CommentTextEditorInputConnection(
                        target = wrapped,
                        context = context,
                        editable = { latestEditable },
                        scope = scope,
                        onImage = { latestOnImage },
                    )
                })
            }
        }
    }
    InterceptPlatformTextInput(emojiInputInterceptor) {
        val drawEmoji: ContentDrawScope.() -> Unit = remember(content, emojiImage) {
            {
                drawContent()
                val layout = textLayout
                // Drawing waits until the layout was made for the current displayed text, because
                // a stale layout from before an edit would place images at the wrong offsets.
                if (layout != null && layout.layoutInput.text == content.text) {
                    content.positions.forEach { (source, emoji) ->
                        val bounds = layout.getBoundingBox(source)
                        // The square side equals the glyph box width, with a minimum of 1px so
                        // that a zero-width box still gives a valid size.
                        val size = bounds.width.roundToInt().coerceAtLeast(1)
                        // The emoji image is a sprite sheet with 5 columns and 190px rows.
                        val sourceLeft = emojiImage.width * (emoji.index % 5) / 5
                        val sourceRight = emojiImage.width * (emoji.index % 5 + 1) / 5
                        drawImage(
                            image = emojiImage,
                            srcOffset = IntOffset(sourceLeft, emoji.index / 5 * 190 + 15),
                            srcSize = IntSize(sourceRight - sourceLeft, 190),
                            dstOffset = IntOffset(
                                bounds.left.roundToInt(),
                                (bounds.center.y - size / 2f).roundToInt(),
                            ),
                            dstSize = IntSize(size, size),
                        )
                    }
                }
            }
        }
        val drawModifier = modifier.drawWithContent(drawEmoji)
        val transformation = remember(content) {
            // content.offsets maps cursor and selection positions between the raw text and the
            // displayed text.
            VisualTransformation { TransformedText(content.text, content.offsets) }
        }
        val brush = SolidColor(Brand.violet)
        // It is keyed on value so each proposed edit is compared with the value that is on screen.
        val updateValue = remember(onValueChange, value) {
            { next: TextFieldValue ->
                onValueChange(atomicWovoonEmojiEdit(value, next))
            }
        }
        val updateLayout = remember(onTextLayout) {
            { layout: TextLayoutResult ->
                textLayout = layout
                onTextLayout(layout)
            }
        }
        BasicTextField(
            value = value,
            onValueChange = updateValue,
            modifier = drawModifier,
            textStyle = textStyle,
            visualTransformation = transformation,
            onTextLayout = updateLayout,
            cursorBrush = brush,
        )
    }
}

/**
 * This function copies a content URI into a new uniquely named file in the community media
 * directory and passes it to the newest onImage callback if the editor is still editable. It
 * accepts only the content scheme, four image types and non-empty files of up to 20 MB. Errors
 * show a toast, and cancellation propagates. On every exit, the finally block deletes a copy that
 * was not handed over and calls release.
 */
private fun copyImageFromUri(
    scope: CoroutineScope,
    context: Context,
    editable: () -> Boolean,
    onImage: () -> (CommunityMediaFile) -> Unit,
    uri: Uri,
    release: () -> Unit = {},
) {
    // UNDISPATCHED runs the body at once on the caller's thread until withContext moves the work
    // to IO.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        var copiedFile: File? = null
        try {
            val file = withContext(Dispatchers.IO) {
                require(uri.scheme == "content") { "不支持此表情来源" }
                val type = context.contentResolver.getType(uri).orEmpty().lowercase()
                val extension = mapOf(
                    "image/png" to "png",
                    "image/jpeg" to "jpg",
                    "image/webp" to "webp",
                    "image/gif" to "gif",
                )[type] ?: error("请选择 PNG、JPG、GIF 或 WebP 图片")
                val target = File(communityMediaDirectory().toString(), "comment-${UUID.randomUUID()}.$extension")
                target.parentFile?.mkdirs()
                // The file is recorded before the copy starts, so a partial file is deleted if any
                // later step fails.
                copiedFile = target
                context.contentResolver.openInputStream(uri).use { input ->
                    checkNotNull(input) { "无法读取表情图片" }
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var copied = 0L
                        while (true) {
                            // This lets cancelling the scope, for example when the editor leaves
                            // the composition, stop a long copy between chunks.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // The limit is checked before each write. For example, a 21 MB source
                            // fails on the chunk that passes 20 MB, and the partial file is then
                            // deleted.
                            require(copied <= 20 * 1024 * 1024) { "图片不能超过 20 MB" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                require(target.length() > 0) { "图片为空" }
                CommunityMediaFile(
                    path = target.path,
                    name = target.name,
                    mime = type,
                    size = target.length(),
                )
            }
            // Editable is checked again because it can change while the copy runs; if it is now
            // false, the copy stays in copiedFile and is deleted.
            if (editable()) {
                onImage().invoke(file)
                // Clearing the reference hands the file to the callback's owner, so the finally
                // block keeps it.
                copiedFile = null
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an
            // error toast.
            throw cancelled
        } catch (exception: Exception) {
            showToast(exception.message ?: "图片读取失败")
        } finally {
            copiedFile?.delete()
            // Release runs on success, on failure and on cancellation alike.
            release()
        }
    }
}

/**
 * Passes every call to [target]; a paste whose clip holds a content image is copied in and
 * handed to onImage instead of being pasted as text.
 */
private class CommentTextEditorInputConnection(
    target: InputConnection,
    private val context: Context,
    private val editable: () -> Boolean,
    private val scope: CoroutineScope,
    private val onImage: () -> (CommunityMediaFile) -> Unit,
) : InputConnectionWrapper(target, false) {
    override fun performContextMenuAction(id: Int): Boolean {
        // Only the paste action is intercepted, and only while the editor is editable; every other
        // action goes straight to the target.
        if (id == android.R.id.paste && editable()) {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            // Only the URI of the first clip item is considered.
            val uri = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            // Text clips and clips that are not images fall through to the normal text paste.
            if (uri != null && context.contentResolver.getType(uri).orEmpty().startsWith("image/")) {
                copyImageFromUri(scope, context, editable, onImage, uri)
                // Returning true tells the caller the paste was handled, so no text is also
                // pasted.
                return true
            }
        }
        return super.performContextMenuAction(id)
    }
}
