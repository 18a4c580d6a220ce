/*
 * Renders a button that opens and closes a popup emoji grid, and a text composable that shows
 * emoji tokens in text as inline images. EmojiInputButton owns the open flag and anchors
 * EmojiPopover inside its Box. EmojiPopover places a focusable popup near that anchor and hosts
 * EmojiPopoverContent, which passes each chosen token to onChoose and shows a hint when it returns
 * false. EmojiAnnotatedText takes matches from wovoonEmojiMatches, swaps each for an inline
 * placeholder, copies the source styles and annotations, and maps taps to character offsets.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

@Composable
fun EmojiInputButton(enabled: Boolean, onChoose: (String) -> Boolean) {
    var showEmojiPopover by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Each click flips the popover, so a second tap on the button closes it.
        IconButton(enabled = enabled, onClick = { showEmojiPopover = !showEmojiPopover; pressed = false }) { Icon(Icons.Outlined.Bolt, null) }
        // The popover sits inside this Box, so the Box's bounds become the popup's anchorBounds.
        if (showEmojiPopover) EmojiPopover(enabled = enabled, onDismiss = { showEmojiPopover = false }, onChoose = onChoose)
    }
}

@Composable
fun EmojiPopover(enabled: Boolean, onDismiss: () -> Unit, onChoose: (String) -> Boolean) {
    // The hint flag lives here, so it is discarded and starts false each time the popover is
    // reopened.
    val error = remember { mutableStateOf(false) }
    val gap = with(LocalDensity.current) { 6.dp.roundToPx() }
    val safeMargin = with(LocalDensity.current) { 16.dp.roundToPx() }
    // Keyed on pixel values, so the provider is rebuilt only when density changes these numbers.
    val provider = remember(gap, safeMargin) {
        object : PopupPositionProvider {
            // Below the anchor, or above it when it would overflow; always kept inside the window margin.
            override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
                // With window width 1080, popup width 900 and margin 48, the upper bound is 132,
                // so an anchor at 500 lands at 132; a popup too wide for the window gets the
                // margin as its bound and starts at the margin.
                val x = anchorBounds.left.coerceIn(safeMargin, (windowSize.width - popupContentSize.width - safeMargin).coerceAtLeast(safeMargin))
                val below = anchorBounds.bottom + gap
                // With anchor bottom 1800, gap 18, popup height 600 and window height 2000, 2418
                // exceeds 1952, so the popup is placed above the anchor.
                val y = if (below + popupContentSize.height > windowSize.height - safeMargin) anchorBounds.top - gap - popupContentSize.height else below
                // The final clamp keeps the popup inside the margin even when flipping above
                // pushes it past the top.
                return IntOffset(x, y.coerceIn(safeMargin, (windowSize.height - popupContentSize.height - safeMargin).coerceAtLeast(safeMargin)))
            }
        }
    }
    // Because the popup is focusable, an outside tap or the back key sends onDismiss, which clears
    // the open flag.
    Popup(popupPositionProvider = provider, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(modifier = Modifier.width(320.dp), shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 8.dp, border = BorderStroke(1.dp, Color(0xFFE8E8EB))) {
            EmojiPopoverContent(enabled, onChoose, error)
        }
    }
}

@Composable
fun EmojiAnnotatedText(text: AnnotatedString, modifier: Modifier = Modifier, style: TextStyle = LocalTextStyle.current, onClick: (Int) -> Unit = {}) {
    // Matches starting inside a transparent span are left as plain text.
    val emojiMatches = remember(text) {
        // match.first is the matched range; a match is dropped when its start index falls in
        // [start, end) of a span whose color is transparent.
        wovoonEmojiMatches(text.text).filter { match -> text.spanStyles.none { it.start <= match.first.first && it.end > match.first.first && it.item.color == Color.Transparent } }
    }
    // Each distinct emoji gets one 28sp square placeholder keyed by its token; the map is rebuilt
    // on every recomposition.
    val inlineContent = buildMap { emojiMatches.map { it.second }.distinct().forEach { emoji -> put(emoji.token, InlineTextContent(Placeholder(28.sp, 28.sp, PlaceholderVerticalAlign.Center)) { WovoonEmojiImage(emoji, Modifier.fillMaxSize()) }) } }
    val annotated = remember(text) {
        buildAnnotatedString {
            // Matches must come in ascending, non-overlapping order, or subSequence gets a start
            // past its end and throws.
            var cursor = 0
            emojiMatches.forEach { (range, emoji) ->
                append(text.subSequence(cursor, range.first))
                appendInlineContent(emoji.token, emoji.token)
                // range.last is inclusive, so the next plain run starts one past it.
                cursor = range.last + 1
            }
            append(text.subSequence(cursor, text.length))
            // Styles and annotations keep their source indices, which line up with the built
            // string only where each match is as long as its token.
            text.spanStyles.forEach { addStyle(it.item, it.start, it.end) }
            text.getStringAnnotations(0, text.length).forEach { addStringAnnotation(it.tag, it.item, it.start, it.end) }
        }
    }
    // Stays null until the first layout, so taps before then are ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Taps are turned into offsets within the built string, not the source text; the gesture
    // detector restarts when the text or the callback changes.
    Text(
        text = annotated,
        modifier = modifier.pointerInput(annotated, onClick) { detectTapGestures { offset -> layout?.getOffsetForPosition(offset)?.let(onClick) } },
        style = style,
        inlineContent = inlineContent,
        onTextLayout = { layout = it }
    )
}

/** The emoji grid of the popover; a choice the caller refuses shows a hint under it. */
@Composable
private fun EmojiPopoverContent(enabled: Boolean, onChoose: (String) -> Boolean, error: androidx.compose.runtime.MutableState<Boolean>) {
    androidx.compose.foundation.layout.Column {
        // Choices are ignored while disabled; a successful insert clears an earlier hint.
        WovoonEmojiPanel(false, 280.dp) { emoji -> if (enabled) error.value = !onChoose(emoji.token) }
        if (error.value) Text("无法插入表情", Modifier.padding(12.dp), color = Color(0xFFD93025), fontSize = 13.sp)
    }
}
