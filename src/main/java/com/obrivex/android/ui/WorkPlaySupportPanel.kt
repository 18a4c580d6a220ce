/*
 * Draws a collapsible, bordered panel that shows whether a work can be played online, whether it
 * has an install package on each platform, and whether it is open source. The header button flips
 * an `expanded` flag that is saved per `workId`. When the flag is set, a table is drawn under the
 * header. The table has a heading row, one `SupportRow` each for Android, Windows and macOS, and
 * an open-source row. These rows share column weights, so their cells and `SupportDivider` lines
 * line up. Every status cell goes through `SupportStatus`, which picks the icon, colour and text
 * from a known/positive pair. Below the table, an iPhone/iPad notice and a retry control appear
 * depending on `playSupported`, `availability.known` and `isChecking`.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.WorkAvailability
import com.obrivex.android.platform.WorkPackageFormats

/**
 * `openSource` is tri-state: null means not yet known. A blank entry in `formats` falls back to
 * the generic "可下载" download label. `onRetry` can only be reached when the panel is expanded,
 * `availability.known` is false and `isChecking` is false.
 */
@Composable
fun WorkPlaySupportPanel(
    workId: String,
    availability: WorkAvailability,
    isChecking: Boolean,
    playSupported: Boolean,
    openSource: Boolean?,
    onRetry: () -> Unit,
    formats: WorkPackageFormats = WorkPackageFormats(),
    initiallyExpanded: Boolean = false,
) {
    // The saved state is keyed on `workId` and `initiallyExpanded`. Showing another work, or
    // changing the initial flag, resets it to `initiallyExpanded`. Otherwise the open/closed
    // choice survives recomposition and state restoration.
    var expanded by rememberSaveable(workId, initiallyExpanded) { mutableStateOf(initiallyExpanded) }
    // One translucent colour is shared by the outer outline, the table outline, the horizontal
    // dividers and every `SupportDivider`, so all lines match.
    val border = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)
    val shape = RoundedCornerShape(10.dp)
    // The accent colour tints the header icon and the icon of every row label.
    val accent = Color(0xFFFF9800)

    // Bottom padding is added only when expanded, so a collapsed panel is just the header button
    // with no gap under it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, border, shape)
            .padding(start = 10.dp, end = 10.dp, bottom = if (expanded) 6.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The arrow icon has no content description, so the state description is what tells
        // accessibility services whether the panel is open.
        TextButton(
            onClick = { expanded = !expanded },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics { stateDescription = if (expanded) "已展开" else "已收起" },
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
        ) {
            // The `Box` centres the title row and pins the arrow to the end. The row's 32dp
            // horizontal padding keeps a centred title from running under the 24dp arrow.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 32.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.SportsEsports,
                        contentDescription = null,
                        modifier = Modifier.size(25.dp),
                        tint = accent,
                    )
                    Text(
                        "游玩支持",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Icon(
                    imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.CenterEnd).size(24.dp),
                )
            }
        }

        if (expanded) {
            // Clipping to the same rounded shape as the border keeps the heading row's background
            // from painting past the rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.dp, border, shape),
            ) {
                // `IntrinsicSize.Min` makes the row as tall as its tallest cell, and each
                // divider's `fillMaxHeight` then spans that full height.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                        .height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This blank cell sits above the platform-label column. The weights 1.1 / 0.85
                    // / 1.1 match `SupportRow`, so each heading sits over its column.
                    Spacer(Modifier.weight(1.1f))
                    SupportDivider(border)
                    Text(
                        "在线游玩",
                        modifier = Modifier.weight(0.85f).padding(vertical = 6.dp),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    SupportDivider(border)
                    Text(
                        "下载安装",
                        modifier = Modifier.weight(1.1f).padding(vertical = 6.dp),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                }
                HorizontalDivider(color = border)
                // Android reads `mobileOnline`, while Windows and macOS both read `desktopOnline`,
                // so the two desktop rows always show the same online status. All three rows share
                // `availability.known`.
                SupportRow(
                    label = "Android",
                    icon = Icons.Filled.PhoneAndroid,
                    tint = accent,
                    border = border,
                    known = availability.known,
                    online = availability.mobileOnline,
                    available = availability.android,
                    downloadLabel = formats.android.takeIf { it.isNotBlank() } ?: "可下载",
                    missingLabel = "暂无安装包",
                )
                HorizontalDivider(color = border)
                SupportRow(
                    label = "Windows",
                    icon = Icons.Outlined.DesktopWindows,
                    tint = accent,
                    border = border,
                    known = availability.known,
                    online = availability.desktopOnline,
                    available = availability.windows,
                    downloadLabel = formats.windows.takeIf { it.isNotBlank() } ?: "可下载",
                    missingLabel = "暂无安装包",
                )
                HorizontalDivider(color = border)
                SupportRow(
                    label = "macOS",
                    icon = Icons.Outlined.DesktopWindows,
                    tint = accent,
                    border = border,
                    known = availability.known,
                    online = availability.desktopOnline,
                    available = availability.mac,
                    downloadLabel = formats.mac.takeIf { it.isNotBlank() } ?: "可下载",
                    missingLabel = "暂无安装包",
                )
                HorizontalDivider(color = border)
                // This row has only two cells. The status cell's weight 1.95 equals 0.85 + 1.1, so
                // it spans both columns on the right and needs only one divider.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1.1f).padding(horizontal = 6.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Code, contentDescription = null, modifier = Modifier.size(24.dp), tint = accent)
                        Text("开源", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                    SupportDivider(border)
                    // null gives unknown, showing a help icon and "待确认". true gives a green "已开源".
                    // false is known but not positive, giving a grey "未开源".
                    SupportStatus(
                        known = openSource != null,
                        positive = openSource == true,
                        text = if (openSource == true) "已开源" else "未开源",
                        modifier = Modifier.weight(1.95f),
                    )
                }
            }
            // The device notice depends only on `playSupported` and shows even when the
            // availability data is complete.
            if (!playSupported) {
                Text(
                    "Android 安装包仅适用于安卓设备，不能在 iPhone 或 iPad 上安装。",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // While availability is unknown, this line shows either checking text or a fallback
            // message with a retry button.
            if (!availability.known) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (isChecking) "正在确认游玩支持…" else "暂未获取完整信息",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    // The retry button is hidden while a check is running, so `onRetry` cannot
                    // fire again until `isChecking` turns false.
                    if (!isChecking) TextButton(onClick = onRetry) { Text("重试") }
                }
            }
        }
    }
}

/**
 * Draws a 1dp vertical rule in the given colour. Its `RowScope` receiver limits it to rows. Its
 * height comes from the parent row's intrinsic-min height.
 */
@Composable
private fun RowScope.SupportDivider(color: Color) {
    Box(Modifier.width(1.dp).fillMaxHeight().background(color))
}

/**
 * Lays out one platform line: a label cell, an online-play cell and a download cell, using the
 * same weights as the heading row. `known` is applied to both status cells. When it is false, both
 * show "待确认" whatever `online` and `available` hold.
 */
@Composable
private fun SupportRow(
    label: String,
    icon: ImageVector,
    tint: Color,
    border: Color,
    known: Boolean,
    online: Boolean,
    available: Boolean,
    downloadLabel: String,
    missingLabel: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1.1f).padding(horizontal = 4.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
            Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        SupportDivider(border)
        // Example: with `known` true and `online` false, the cell shows the grey remove icon and
        // "不支持".
        SupportStatus(known, online, if (online) "可玩" else "不支持", Modifier.weight(0.85f))
        SupportDivider(border)
        // The download cell shows `downloadLabel` only when `available` is true. Otherwise it
        // shows `missingLabel`.
        SupportStatus(known, available, if (available) downloadLabel else missingLabel, Modifier.weight(1.1f))
    }
}

/**
 * Maps a known/positive pair to an icon, a colour and a text. Unknown gives the help icon and
 * "待确认", ignoring `text`. Known and positive gives a green check. Known and not positive gives a
 * grey remove icon.
 */
@Composable
private fun SupportStatus(
    known: Boolean,
    positive: Boolean,
    text: String,
    modifier: Modifier,
) {
    // Green is used only for a known positive. A known negative and an unknown value both use
    // `onSurfaceVariant`.
    val color = if (known && positive) Color(0xFF16AD38) else MaterialTheme.colorScheme.onSurfaceVariant
    // The caller's weight is kept on the incoming modifier, and padding is added after it.
    Row(
        modifier = modifier.padding(horizontal = 5.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (!known) Icons.Filled.Help else if (positive) Icons.Filled.CheckCircle else Icons.Filled.RemoveCircle,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = color,
        )
        // With `weight(1f, fill = false)`, long text wraps within the width left after the icon
        // instead of stretching. This keeps the icon-and-text pair centred by the arrangement.
        Text(
            if (known) text else "待确认",
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 19.sp,
        )
    }
}
