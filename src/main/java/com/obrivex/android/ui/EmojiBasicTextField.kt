/*
 * Shows a text field in which emoji are drawn as images over the typed text. The caller's
 * transformation is applied to value.text, and the result is wrapped in a
 * WovoonEmojiEditorContent. That content gives the displayed string, its offsets and the emoji
 * positions. Each emoji position is made transparent at 30sp to leave room for an image, and the
 * layout result is stored in state. The decoration box reads that layout to place a
 * WovoonEmojiImage on each position. Edits go through atomicWovoonEmojiEdit, together with the
 * previous value, before they reach the caller.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp

/**
 * Chains two mappings. Forward, first runs then second, so if first sends 3 to 5, second is asked
 * about 5. Backward runs in the reverse order, which keeps the two directions inverse to each
 * other.
 */
private fun composeOffsets(first: OffsetMapping, second: OffsetMapping): OffsetMapping =
    object : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int =
            second.originalToTransformed(first.originalToTransformed(offset))

        override fun transformedToOriginal(offset: Int): Int =
            first.transformedToOriginal(second.transformedToOriginal(offset))
    }

@Composable
fun EmojiBasicTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: TextStyle = TextStyle.Default,
    brush: Brush = SolidColor(Color.Black),
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    options: KeyboardOptions = KeyboardOptions.Default,
    transformation: VisualTransformation = VisualTransformation.None,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    // Written by onTextLayoutWrapper and read by the overlay. It starts as null, so no images are
    // drawn before the first layout.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }

    // Keyed on the text only, so a change of selection alone does not rebuild the content. Only
    // the plain filtered string is passed in; span styles are added later.
    val content = remember(value.text, transformation) {
        WovoonEmojiEditorContent(transformation.filter(AnnotatedString(value.text)).text.text)
    }

    val density = LocalDensity.current

    val visualTransformation = remember(content, transformation) {
        VisualTransformation { text ->
            val filtered = transformation.filter(text)
            val transformedText = filtered.text
            // Builds from content.text, so the field shows content's string and not the filtered
            // one. The caller's span ranges are in filtered coordinates and are moved into content
            // coordinates through content.offsets.
            val transformedContent = AnnotatedString.Builder(content.text).apply {
                transformedText.spanStyles.forEach { range ->
                    addStyle(
                        style = range.item,
                        start = content.offsets.originalToTransformed(range.start),
                        end = content.offsets.originalToTransformed(range.end),
                    )
                }

                // Reserve space for the overlaid emoji image
                content.positions.forEach { (index, _) ->
                    addStyle(
                        style = SpanStyle(color = Color.Transparent, fontSize = 30.sp),
                        start = index,
                        end = index + 1,
                    )
                }
            }.toAnnotatedString()
            // The caller's mapping followed by content.offsets keeps cursor and selection in step
            // between value.text and the displayed content.
            TransformedText(transformedContent, composeOffsets(filtered.offsetMapping, content.offsets))
        }
    }

    // Keyed on value, so atomicWovoonEmojiEdit always receives the value that was current when the
    // edit was made.
    val onValueChangeWrapper = remember(onValueChange, value) {
        { edit: TextFieldValue ->
            onValueChange(atomicWovoonEmojiEdit(value, edit))
        }
    }

    // Storing the result in layout causes the overlay to recompose with the new bounding boxes.
    val onTextLayoutWrapper = remember(onTextLayout) {
        { result: TextLayoutResult ->
            layout = result
            onTextLayout(result)
        }
    }

    BasicTextField(
        value = value,
        onValueChange = onValueChangeWrapper,
        modifier = modifier,
        enabled = enabled,
        textStyle = style,
        keyboardOptions = options,
        maxLines = maxLines,
        minLines = minLines,
        visualTransformation = visualTransformation,
        onTextLayout = onTextLayoutWrapper,
        cursorBrush = brush,
        decorationBox = { field ->
            decorationBox {
                Box(modifier = Modifier) {
                    // The field is drawn first, so the images in the same Box are drawn over it.
                    field()

                    // Overlay Emoji with the proper size
                    val l = layout?.takeIf { it.layoutInput.text.text == content.text.text }
                    // The layout is used only when its text matches content.text. A stale layout
                    // could have indices that no longer line up with content.positions.
                    if (l != null) {
                        content.positions.forEach { (index, emoji) ->
                            val box = l.getBoundingBox(index)
                            WovoonEmojiImage(
                                emoji,
                                Modifier
                                    .offset { IntOffset(box.left.toInt(), box.top.toInt()) }
                                    .size(density.run { box.width.toDp() }, density.run { box.height.toDp() })
                            )
                        }
                    }
                }
            }
        },
    )
}
