/*
 * Draws a dismissible hint bubble with a downward tail whose tip sits at 30% of the available
 * width. BoxWithConstraints supplies that width, from which the bubble width and horizontal offset
 * are computed. The tail is then shifted back by that same offset so it stays on the anchor point.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun DiscoveryCategoryHint(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val background = Color(0xFFFF9C00)
    val ink = Color(0xFF080A08)
    // Clamping to at least 1 lets large font settings widen the bubble while small font settings
    // never shrink it below its base width.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Anchor x-position that the tail tip points at, measured from the left edge of the box.
        val cardWidth = maxWidth * 0.30f
        val scaledCardWidth = (maxWidth * 0.682f) * fontScale
        // Caps the width at 420dp and leaves at least 12dp free on each side of the box.
        val bubbleWidth = minOf(scaledCardWidth, 420.dp, maxWidth - 24.dp)
        val tailOffset = cardWidth - bubbleWidth * 0.272f
        // The range is non-empty because bubbleWidth is at most maxWidth minus 24dp. For example,
        // at 400dp and font scale 1 the bubble is 272.8dp and the offset is 120 minus 74.2, giving
        // 45.8dp, inside 12 to 115.2.
        val boundedTailOffset = tailOffset.coerceIn(12.dp, maxWidth - bubbleWidth - 12.dp)
        Column(
            modifier = Modifier
                .offset(x = boundedTailOffset)
                .width(bubbleWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        // Polite mode lets accessibility services announce the bubble without
                        // interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                shape = AppCorners.card,
                color = background,
                shadowElevation = 3.dp
            ) {
                // The close icon only reports the tap; hiding the bubble is up to the caller.
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "知道了，不再提示",
                        modifier = Modifier.size(18.dp),
                        tint = ink
                    )
                }
            }
            // Downward-pointing tail below the bubble
            Canvas(
                modifier = Modifier
                    .offset(x = cardWidth - boundedTailOffset - 12.dp)
                    .size(width = 24.dp, height = 13.dp)
            ) {
                // The 24dp-wide triangle is offset by cardWidth minus boundedTailOffset minus
                // 12dp, which centres its tip on cardWidth.
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width / 2f, size.height)
                    lineTo(size.width, 0f)
                    close()
                }
                drawPath(path, background)
            }
        }
    }
}
