/*
 * Counts and caps direct-message text by visible characters, and shows a message field that grows
 * to five lines and then scrolls, with a thin custom scrollbar. Both the count and the cap use
 * directMessageCharacterEnds, so a custom emoji or surrogate pair is never split. The field's
 * layout callback stores the latest layout and the measured five-line height. An effect reads
 * these to keep the cursor in view, and the scrollbar and its drag handler share one scroll state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

const val DirectMessageCharacterLimit = 500
// End offsets of each visible character; a custom emoji or a surrogate pair counts as one.
fun directMessageCharacterEnds(text: String): List<Int> {
    // Maps each emoji match's start offset to its exclusive end, so the loop steps over a whole
    // emoji at once.
    val emojiByStart = wovoonEmojiMatches(text).associate { match -> match.first.first to match.first.last + 1 }
    val ends = mutableListOf<Int>()
    var index = 0
    while (index < text.length) {
        // Example: for "a😀b", with no emoji match and 😀 as a surrogate pair, the ends are 1, 3, 4.
        index = emojiByStart[index] ?: if (text[index].isHighSurrogate() && index + 1 < text.length && text[index + 1].isLowSurrogate()) index + 2 else index + 1
        ends += index
    }
    return ends
}

/**
 * Empty text has no ends, so it counts as zero.
 */
fun directMessageCharacterCount(text: String): Int =
    directMessageCharacterEnds(text).size

fun limitDirectMessageText(text: String): String {
    val ends = directMessageCharacterEnds(text)
    // Cuts at the end offset of the 500th visible character, so the result holds exactly the limit
    // and never ends inside an emoji or pair.
    return if (ends.size <= DirectMessageCharacterLimit) text else text.substring(0, ends[DirectMessageCharacterLimit - 1])
}

@Composable
internal fun DirectMessageInput(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Starts at 130sp, which is five 26sp lines, until a layout with at least five lines supplies
    // the measured height.
    var fiveLineHeightPx by remember { mutableStateOf(with(density) { 130.sp.toPx() }) }
    val fiveLineHeight = with(density) { fiveLineHeightPx.toDp() }
    val scope = rememberCoroutineScope()
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Keep the cursor visible within the five-line viewport.
    LaunchedEffect(value.text, value.selection, layoutResult) {
        val result = layoutResult ?: return@LaunchedEffect
        val transformed = WovoonEmojiEditorContent(value.text)
        // Skips a layout built for older text, whose offsets would not fit the current selection.
        if (result.layoutInput.text.text != transformed.text.text) return@LaunchedEffect
        // The selection refers to raw text, so it is mapped into the emoji-transformed text that
        // the layout was built from.
        val cursor = result.getCursorRect(transformed.offsets.originalToTransformed(value.selection.end))
        // Example: with a 130px viewport at scroll 0, a cursor bottom at 160 scrolls to 30; a
        // cursor above the viewport scrolls to its top.
        if (cursor.bottom > scrollState.value + fiveLineHeightPx) scrollState.scrollTo((cursor.bottom - fiveLineHeightPx).toInt())
        else if (cursor.top < scrollState.value) scrollState.scrollTo(cursor.top.toInt())
    }
    Box(
        modifier
            .heightIn(max = fiveLineHeight)
            .semantics(mergeDescendants = false) { contentDescription = "私信输入区域" }
    ) {
        EmojiBasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp)
                .verticalScroll(scrollState)
                .semantics(mergeDescendants = false) { contentDescription = "私信输入框" },
            enabled = enabled,
            style = TextStyle(color = Color(0xFF202530), fontSize = 18.sp, lineHeight = 26.sp),
            brush = SolidColor(Color(0xFFFF9900)),
            maxLines = Int.MAX_VALUE,
            onTextLayout = { result ->
                layoutResult = result
                if (result.lineCount >= 5) fiveLineHeightPx = result.getLineBottom(4) - result.getLineTop(0)
            }
        )
        // The scrollbar is shown only while the content is taller than the viewport.
        if (scrollState.maxValue > 0) {
            Box(Modifier.matchParentSize().padding(end = 1.dp)) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .width(12.dp)
                        .align(Alignment.CenterEnd)
                        .semantics(mergeDescendants = false) { contentDescription = "私信输入滚动条" }
                        .pointerInput(scrollState) {
                            detectVerticalDragGestures { change, dragAmount ->
                                change.consume()
                                val trackHeight = size.height.toFloat()
                                // The thumb is the viewport's share of the track. A 300px track
                                // with maxValue 300 gives 150px, and it is never under 18dp.
                                val thumbHeight = (trackHeight * trackHeight / (scrollState.maxValue + trackHeight)).coerceAtLeast(18.dp.toPx())
                                val travel = (trackHeight - thumbHeight).coerceAtLeast(1f)
                                // Scales the drag by maxValue over travel, so moving the thumb its
                                // full travel spans the whole range. With travel 150 and maxValue
                                // 300, a 10px drag scrolls 20px.
                                scope.launch { scrollState.scrollTo((scrollState.value + dragAmount * scrollState.maxValue / travel).toInt()) }
                            }
                        }
                        .drawBehind {
                            val trackHeight = size.height
                            // The lower bound is capped at the track height so the range stays
                            // valid on a track shorter than 18dp.
                            val thumbHeight = (trackHeight * trackHeight / (scrollState.maxValue + trackHeight)).coerceIn(18.dp.toPx().coerceAtMost(trackHeight), trackHeight)
                            // maxOf avoids dividing by zero, and the offset runs from 0 to
                            // trackHeight minus thumbHeight.
                            val thumbOffset = (trackHeight - thumbHeight) * scrollState.value / maxOf(scrollState.maxValue, 1)
                            // Draws only a 2dp bar at the right edge of the 12dp touch strip, so
                            // the drag area is wider than what is drawn.
                            drawRoundRect(Color(0xFFADB3BD), topLeft = Offset(size.width - 2.dp.toPx(), thumbOffset), size = Size(2.dp.toPx(), thumbHeight), cornerRadius = CornerRadius(1.dp.toPx()))
                        }
                )
            }
        }
    }
}
