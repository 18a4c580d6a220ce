/*
 * Draws a one-line ad header row. A label fills the leftover width, and a pill-shaped button with
 * a close icon and text calls onDismiss when tapped. Both rows share a minimum height from
 * adDismissHeaderHeight. The dark flag switches text, fill, content and border colors between a
 * dark and a light palette.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun adDismissHeaderHeight(): Dp {
    val density = LocalDensity.current
    // The height is 48dp unless 20sp, the line height both texts use, converts to more under the
    // current font scale. For example, at scale 1.0, 20sp is 20dp, so 48dp wins; past scale 2.4
    // the sp value wins.
    return maxOf(48.dp, with(density) { 20.sp.toDp() })
}

@Composable
fun AdDismissHeader(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    text: String = "广告",
    dark: Boolean = false
) {
    // This is read once and applied to both the outer row and the button's inner row, so the two
    // keep the same minimum height.
    val headerHeight = adDismissHeaderHeight()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = headerHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (dark) Color.White else MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // This description labels the whole button for accessibility, which is why the icon inside
        // passes a null description.
        Surface(
            onClick = onDismiss,
            modifier = Modifier.semantics { contentDescription = "关闭广告" },
            shape = RoundedCornerShape(24.dp),
            color = if (dark) Color(0xFF333333) else Color.White,
            contentColor = if (dark) Color.White else Color(0xFF202020),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, if (dark) Color(0xFF999999) else Color(0xFF777777))
        ) {
            Row(
                modifier = Modifier
                    .heightIn(min = headerHeight)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                Text(
                    "关闭",
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 1
                )
            }
        }
    }
}
