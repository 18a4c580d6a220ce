/*
 * Shows a comment body capped at five lines, with a tap target that toggles between collapsed and
 * expanded, and it takes one of two layout paths. If wovoonEmojiMatches finds anything, it hands
 * the text to WovoonEmojiText and shows a separate toggle once the layout reports overflow.
 * Otherwise it measures the text with a TextMeasurer, binary-searches the longest prefix that fits
 * together with a suffix, and appends an inline clickable link that flips the state. Tapping the
 * body calls onReply unless pending is true.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ExpandableCommentText(
    content: String,
    pending: Boolean,
    onReply: () -> Unit
) {
    // Keyed on content and saveable, so a new comment starts collapsed while the same comment
    // keeps its state across recreation.
    var expanded by rememberSaveable(content) { mutableStateOf(false) }
    val hasWovoonEmoji = remember(content) {
        wovoonEmojiMatches(content).isNotEmpty()
    }

    if (hasWovoonEmoji) {
        var canExpand by remember(content) { mutableStateOf(false) }
        Column {
            val clickableModifier = if (pending) {
                Modifier
            } else {
                Modifier.clickable(onClick = onReply)
            }
            val handleTextLayout = remember(expanded, canExpand) {
                { result: TextLayoutResult ->
                    if (!expanded) {
                        // Only collapsed layouts write canExpand; an expanded layout has no line
                        // cap and cannot overflow, so the last collapsed result is kept.
                        canExpand = result.hasVisualOverflow
                    }
                }
            }
            WovoonEmojiText(
                content = content,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(clickableModifier),
                maxLines = if (expanded) Int.MAX_VALUE else 5,
                large = true,
                onTextLayout = handleTextLayout
            )
            // The toggle stays visible while expanded, even though canExpand came from the
            // collapsed layout, so the user can always collapse again.
            if (canExpand || expanded) {
                val label = if (expanded) {
                    "\u6536\u8d77"
                } else {
                    "\u5C55\u5F00"
                }
                Text(
                    text = label,
                    modifier = Modifier
                        .clickable(
                            role = Role.Button,
                            onClick = { expanded = !expanded }
                        )
                        .padding(horizontal = 0.dp, vertical = 3.dp),
                    color = WorkCommentColors.action,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
        // Returning here skips the measured-prefix path below.
        return
    }

    val textMeasurer = rememberTextMeasurer()
    val bodyStyle = MaterialTheme.typography.bodyLarge.copy(
        color = WorkCommentColors.body,
        fontSize = 17.sp,
        fontWeight = FontWeight(450),
        lineHeight = 26.sp
    )
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = WorkCommentColors.action,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
        )
    )

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val availableWidth = constraints.maxWidth
        // Yields null when the full text fits in five lines; the keys include availableWidth, so
        // the prefix is recomputed when the width changes.
        val collapsedText = remember(content, availableWidth, bodyStyle, textMeasurer) {
            fun fits(candidate: String): Boolean {
                return !textMeasurer.measure(
                    text = AnnotatedString(candidate),
                    style = bodyStyle,
                    maxLines = 5,
                    constraints = Constraints(maxWidth = availableWidth)
                ).hasVisualOverflow
            }

            if (fits(content)) {
                return@remember null
            }

            // Binary search for the longest prefix that still fits together with the expand suffix.
            val suffix = "\u2026 \u5C55\u5F00"
            var low = 0
            var high = content.length
            while (low < high) {
                // Rounding the midpoint up guarantees progress: with low=0 and high=1, middle is
                // 1, so the loop ends either way; rounding down would give middle=0 and loop
                // forever when it fits.
                val middle = (low + high + 1) / 2
                val candidate = content.take(middle).trimEnd() + suffix
                if (fits(candidate)) {
                    low = middle
                } else {
                    // The loop assumes the low-length prefix fits and that nothing longer than
                    // high does, and it ends when the two meet.
                    high = middle - 1
                }
            }
            // Avoid cutting a surrogate pair in half.
            if (low > 0 && content[low - 1].isHighSurrogate()) {
                low -= 1
            }
            content.take(low).trimEnd()
        }

        val collapsedContent = buildAnnotatedString {
            // The collapsed text gets the same ellipsis and space that the suffix used during
            // measuring, followed by the link label below.
            append(if (collapsedText != null && !expanded) "$collapsedText\u2026 " else content)
            if (collapsedText != null) {
                if (expanded) append(" ")
                // The listener is rebuilt whenever expanded changes, so the click always flips the
                // current value.
                val listener = remember(expanded) {
                    LinkInteractionListener {
                        expanded = !expanded
                    }
                }
                val link = LinkAnnotation.Clickable(
                    tag = "comment-expansion",
                    styles = linkStyles,
                    linkInteractionListener = listener
                )
                // The try/finally pairs each pushLink with a pop, so the link style ends after the
                // label even if append throws.
                pushLink(link)
                try {
                    append(if (expanded) "\u6536\u8d77" else "\u5C55\u5F00")
                } finally {
                    pop()
                }
            }
        }

        // The link consumes its own clicks, while the rest of the text falls through to onReply.
        Text(
            text = collapsedContent,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (pending) Modifier else Modifier.clickable(onClick = onReply)),
            style = bodyStyle
        )
    }
}
