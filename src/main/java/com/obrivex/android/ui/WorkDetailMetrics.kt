/*
 * Renders a bordered strip of four work metrics (browse, play, download and favorite counts), each
 * as an icon and a compact number. Counts pass through formatWorkMetricCount, and one shared font
 * scale keeps all four values on a single line. Tapping any of the first three cells toggles a
 * small label tooltip, while the fourth calls onFavorite. A single state holder tracks which
 * tooltip is open; it is cleared by Escape, by scrolling, by a favorite tap or by the popup's
 * dismiss request.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Negative counts show a dash. For example, 9999 stays "9999", 123456 becomes "12W+" and 5000000
 * becomes "99W+".
 */
internal fun formatWorkMetricCount(value: Long): String = when {
    value < 0L -> "—"
    value < 10_000L -> value.toString()
    // Counted in units of ten thousand, capped at 99W+.
    else -> "${(value / 10_000L).coerceAtMost(99L)}W+"
}

@Composable
internal fun homeStoreWorkMetricStrip(
    browseCount: Long,
    playCount: Long,
    downloadCount: Long,
    favoriteCount: Long,
    onFavorite: () -> Unit,
    isScrolling: Boolean = false,
    favorited: Boolean = false,
    favoriteEnabled: Boolean = true,
) {
    // All four lists line up by position: index 3 is always the favorite cell, and later branches
    // rely on that.
    val rawValues = listOf(browseCount, playCount, downloadCount, favoriteCount)
    val values = rawValues.map(::formatWorkMetricCount)
    val labels = listOf("浏览", "游玩", "下载", "收藏")
    val icons = listOf(WorkMetricIcons.Eye, WorkMetricIcons.Play, WorkMetricIcons.Download, if (favorited) WorkMetricIcons.StarFilled else WorkMetricIcons.Star)
    // Holds the index of the metric whose tooltip is open, or null when none is open, so at most
    // one tooltip shows at a time.
    val expanded = remember { mutableStateOf<Int?>(null) }
    // Keyed on isScrolling, so it reruns only when that flag changes, and it closes any open
    // tooltip when scrolling starts.
    LaunchedEffect(isScrolling) { if (isScrolling) expanded.value = null }
    val density = LocalDensity.current
    // Converts the 6dp offset to pixels once per density, so the position provider is rebuilt only
    // when density changes.
    val tipPosition = remember(density) { MetricTipPosition(with(density) { 6.dp.roundToPx() }) }
    val textStyle = MaterialTheme.typography.labelLarge.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum", lineHeight = 22.sp)
    val measurer = rememberTextMeasurer()
    // Measures each formatted value at the full 17sp style; the widest one decides the shared
    // scale.
    val valueWidth = values.maxOf { measurer.measure(it, textStyle).size.width }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFFE4E5EA), RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp)),
    ) {
        // Width left for a value in one cell: subtract the three 1dp dividers, split the rest four
        // ways, then take off a fixed 37dp. For example, 360dp gives 357/4 - 37 ≈ 52.25dp.
        val available = ((maxWidth - 3.dp) / 4f) - 37.dp
        // Scale is the available width over the widest value, and the floor of 1 px prevents
        // division by zero. For example, 156px available over 180px wide gives about 0.87, or
        // about 14.7sp; the result is clamped to 0.25..1, so text never grows.
        val fontScale = with(density) { available.toPx() / valueWidth.coerceAtLeast(1) }.coerceIn(0.25f, 1f)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            labels.indices.forEach { index ->
                if (index > 0) Box(Modifier.width(1.dp).height(16.dp).background(Color(0xFFECEEF2)))
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    val description = when {
                        // The click label names the action: removing or adding a favorite,
                        // depending on the current state.
                        index == 3 -> if (favorited) "取消收藏" else "收藏作品"
                        else -> "显示${labels[index]}说明"
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 40.dp)
                            .onPreviewKeyEvent {
                                // Escape is consumed only while a tooltip is open; otherwise the
                                // key event passes on.
                                if (it.key == Key.Escape && expanded.value != null) {
                                    expanded.value = null; true
                                } else false
                            }
                            .clickable(enabled = index != 3 || favoriteEnabled, onClickLabel = description) {
                                // Tapping the open cell closes its tooltip, and tapping another
                                // cell moves the tooltip there.
                                if (index == 3) { expanded.value = null; onFavorite() } else expanded.value = if (expanded.value == index) null else index
                            }
                            .semantics(mergeDescendants = true) {
                                // Merged semantics read as the label plus the formatted value, and
                                // only the favorite cell reports selected.
                                contentDescription = "${labels[index]} ${values[index]}"
                                if (index == 3) selected = favorited
                            }
                            .padding(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no description of its own because the merged row semantics
                        // supply it.
                        Icon(icons[index], null, modifier = Modifier.size(22.dp), tint = if (index == 3) Brand.orange else Color(0xFF747780))
                        Text(values[index], style = textStyle.copy(fontSize = (17f * fontScale).sp), color = MaterialTheme.colorScheme.onSurface, softWrap = false, maxLines = 1)
                    }
                    if (expanded.value == index) {
                        // The popup takes no focus and ignores outside clicks, so it stays open
                        // until one of the state-clearing paths sets expanded to null.
                        Popup(
                            popupPositionProvider = tipPosition,
                            onDismissRequest = { expanded.value = null },
                            properties = PopupProperties(focusable = false, dismissOnClickOutside = false),
                        ) {
                            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFF30343C), shadowElevation = 3.dp) {
                                Text(
                                    labels[index],
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
