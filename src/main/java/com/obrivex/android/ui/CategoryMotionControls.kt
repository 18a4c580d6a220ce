/*
 * Draws horizontal tab and segment selectors that share one animated selection indicator.
 * rememberCategoryIndicator reads the bounds stored for the selected index and animates them.
 * KeepCategorySelectionVisible scrolls a row so the selected bounds come into view. Each selector
 * builds its indicator first, attaches indicator.container() to its row and indicator.item(index)
 * to each option, and reports taps through its callback. None of them keeps the selection itself;
 * it comes back as a parameter, so the indicator moves only after the caller passes the new value
 * in. Where a row scrolls, the same ScrollState goes to both horizontalScroll and
 * KeepCategorySelectionVisible.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.animateIntSizeAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The geometry holder is remembered without keys, so bounds stored for each index survive
 * recomposition for as long as the call site stays in composition. The selected item's top-left
 * and size are animated separately with a 320ms tween on AppMotion.easing. While no bounds exist
 * for selectedIndex, both stay null and no animation is created. Because animate*AsState starts at
 * its first target, the first bounds to appear are used as they are, and only later changes glide.
 * textColorForSelection is forwarded as bases and defaults to a pair of unspecified colors.
 */
@Composable
private fun rememberCategoryIndicator(
    selectedIndex: Int,
    selectedColor: Color,
    cornerRadius: Dp = AppCorners.controlRadius,
    textColorForSelection: (Int) -> Pair<Color, Color> = { Color.Unspecified to Color.Unspecified },
): CategorySelectionIndicator {
    val geometry = remember { CategorySelectionGeometry() }
    val targetOffset = geometry.items[selectedIndex]?.topLeft
    val offset = targetOffset?.let {
        animateIntOffsetAsState(
            targetValue = it,
            animationSpec = tween(
                durationMillis = 320,
                easing = AppMotion.easing,
            ),
            label = "categoryIndicatorPosition",
        ).value
    }
    val size = geometry.items[selectedIndex]?.size?.let {
        animateIntSizeAsState(
            targetValue = it,
            animationSpec = tween(
                durationMillis = 320,
                easing = AppMotion.easing,
            ),
            label = "categoryIndicatorSize",
        ).value
    }
    return CategorySelectionIndicator(
        geometry = geometry,
        selectedIndex = selectedIndex,
        animatedPosition = offset,
        animatedSize = size,
        color = animatedSelectionColor(selectedColor, "categoryIndicatorColor"),
        radius = cornerRadius,
        bases = textColorForSelection,
    )
}

/**
 * Converts the viewport, edge padding and item padding from dp to pixels in every composition. It
 * then launches an effect keyed by the selection, its bounds, container width, viewport, max
 * scroll, layout direction and item padding. Any layout change reruns the check, and a rerun
 * cancels a scroll animation that is still running.
 */
@Composable
private fun KeepCategorySelectionVisible(
    indicator: CategorySelectionIndicator,
    selectedIndex: Int,
    scrollState: ScrollState,
    viewportWidth: Dp,
    horizontalPadding: Dp = 0.dp,
    itemPadding: Dp = 0.dp,
) {
    val density = LocalDensity.current
    // In right-to-left layouts the item position is mirrored against the container width, so the
    // start edge is measured from the right.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val selectedItem = indicator.geometry.items[selectedIndex]
    val containerWidth = indicator.geometry.width
    val viewportPx = with(density) { viewportWidth.roundToPx() }
    val paddingPx = with(density) { horizontalPadding.roundToPx() }
    val itemPaddingPx = with(density) { itemPadding.roundToPx() }
    val maxScroll = scrollState.maxValue

    // Scroll only as far as needed to bring the selected item, with its margin, into the viewport.
    LaunchedEffect(selectedIndex, selectedItem, containerWidth, viewportPx, maxScroll, rtl, itemPaddingPx) {
        val item = selectedItem
        // Nothing happens until the selected item has bounds and the viewport has a positive
        // width.
        if (item == null || viewportPx <= 0) return@LaunchedEffect
        // Example with LTR, paddingPx 20, itemPaddingPx 0, viewport 360, scroll 0 and an item at
        // left 400, width 80. selectedStart is 420 and selectedEnd is 500. 500 is past 0 + 360 −
        // 20 = 340, so the target becomes 500 − 360 + 20 = 160.
        val selectedStart = (if (rtl) containerWidth - item.right else item.left) + paddingPx - itemPaddingPx
        val selectedEnd = selectedStart + item.width + itemPaddingPx * 2
        // The start edge is checked first. An item wider than the viewport is therefore aligned by
        // its start, and the end may stay cut off.
        val targetScroll = when {
            selectedStart < scrollState.value + paddingPx -> selectedStart - paddingPx
            selectedEnd > scrollState.value + viewportPx - paddingPx -> selectedEnd - viewportPx + paddingPx
            else -> scrollState.value
        }.coerceIn(0, scrollState.maxValue)
        // The scroll only animates when the position actually changes, so a rerun with the item
        // already visible leaves the scroll alone.
        if (targetScroll != scrollState.value) {
            scrollState.animateScrollTo(
                value = targetScroll,
                animationSpec = tween(320, easing = AppMotion.easing),
            )
        }
    }
}

/**
 * Shows one tab per RealDiscoveryShelf across the available width. Each tab has a small bar under
 * its label, and that bar is the indicator item for the tab. Tabs are never narrower than a
 * minimum that grows with the font scale. If that minimum makes the row wider than the screen, the
 * row scrolls and keeps the selected tab visible.
 */
@Composable
internal fun RealDiscoveryTopShelfTabs(
    current: RealDiscoveryShelf,
    onSelect: (RealDiscoveryShelf) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier) {
        val scrollState = rememberScrollState()
        // The width is split evenly among the shelves; for example, 360dp over four entries gives
        // 90dp each.
        val equalWidth = maxWidth / RealDiscoveryShelf.entries.size
        // The floor is 32dp times fontScale plus 16dp. A scale of 1 gives 48dp and 1.5 gives 64dp,
        // so large text widens the tabs and makes the row overflow.
        val itemWidth = maxOf(
            equalWidth,
            (32 * LocalDensity.current.fontScale + 16).dp,
        )
        val indicator = rememberCategoryIndicator(current.ordinal, AppPalette.accent)
        // Only the 22dp bar is registered as the item, so the extra margin is half of whatever
        // remains. With 90dp tabs that is (90 − 22) / 2 = 34dp per side, which puts the whole
        // column into view.
        KeepCategorySelectionVisible(
            indicator = indicator,
            selectedIndex = current.ordinal,
            scrollState = scrollState,
            viewportWidth = maxWidth,
            itemPadding = (itemWidth - 22.dp) / 2,
        )

        // fillMaxWidth comes before horizontalScroll, so it fixes the viewport width. The
        // container modifier comes after it, so it sees the full scrolled content width. That
        // width is the containerWidth used for right-to-left mirroring.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .horizontalScroll(scrollState)
                .then(indicator.container()),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RealDiscoveryShelf.entries.forEach { shelf ->
                val selected = current == shelf
                Column(
                    modifier = Modifier
                        .width(itemWidth)
                        .heightIn(min = 40.dp)
                        .semantics {
                            this.selected = selected
                            role = Role.Tab
                        }
                        .noRippleClickable { onSelect(shelf) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The label color animates between primary and secondary text when the
                    // selection moves.
                    val textColor = animatedSelectionColor(
                        if (selected) AppPalette.textPrimary else AppPalette.textSecondary,
                        label = "discoveryShelfText",
                    )
                    Text(
                        text = shelf.label,
                        color = textColor,
                        fontSize = 16.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        lineHeight = 20.sp,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(4.dp))
                    // This 3dp bar carries indicator.item, so the indicator's position and size
                    // follow the bar rather than the whole column.
                    Spacer(
                        modifier = Modifier
                            .width(22.dp)
                            .height(3.dp)
                            .then(indicator.item(shelf.ordinal)),
                    )
                }
            }
        }
    }
}

/**
 * Shows an orientation segment whose first option means no orientation. When a time range is
 * supplied, a 44dp button beside it opens a dropdown of DiscoveryTimeRange values. Orientation
 * taps report the orientation or null. Time range picks report the chosen range and close the
 * menu.
 */
@Composable
internal fun RealDiscoveryOrientationButtons(
    current: DiscoveryOrientation?,
    onSelect: (DiscoveryOrientation?) -> Unit,
    timeRange: DiscoveryTimeRange?,
    onTimeRange: (DiscoveryTimeRange) -> Unit,
) {
    // Null is placed first so that "全部" takes index 0. The list is remembered once and keeps the
    // enum order after it.
    val orientations = remember { listOf<DiscoveryOrientation?>(null) + DiscoveryOrientation.entries }
    // indexOf works with null, so a null current selects index 0.
    val indicator = rememberCategoryIndicator(orientations.indexOf(current), AppPalette.accent)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // weight(1f) lets the segment take whatever width the time range button and the 6dp
        // spacing leave.
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            shape = AppCorners.card,
            color = AppPalette.surfaceMuted,
            shadowElevation = 1.dp,
            border = BorderStroke(1.dp, AppPalette.divider.copy(alpha = 0.82f)),
        ) {
            BoxWithConstraints {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(indicator.container()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every option gets an equal weight and the full height, and carries
                    // indicator.item itself. The indicator bounds therefore match whole cells.
                    orientations.forEachIndexed { index, orientation ->
                        val active = current == orientation
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .then(indicator.item(index))
                                .semantics {
                                    selected = active
                                    role = Role.Tab
                                }
                                .noRippleClickable { onSelect(orientation) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                orientation?.label ?: "全部",
                                fontSize = 14.sp,
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
        // Without a time range the button is left out and the segment spans the full row.
        if (timeRange != null) {
            // The expanded flag lives inside the if, so it is dropped and starts closed again
            // whenever timeRange goes to null and returns.
            var expanded by remember { mutableStateOf(false) }
            Box {
                Surface(
                    onClick = { expanded = true },
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { contentDescription = "发布时间范围：${timeRange.label}" },
                    shape = AppCorners.control,
                    color = AppPalette.surfaceMuted,
                    border = BorderStroke(1.dp, AppPalette.divider),
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The icon tint turns to the accent color whenever a range other than All
                        // is active, which marks an applied filter.
                        val iconColor = animatedSelectionColor(
                            if (timeRange == DiscoveryTimeRange.All) AppPalette.textSecondary else AppPalette.accent,
                            label = "discoveryTimeRangeIcon",
                        )
                        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(22.dp), tint = iconColor)
                    }
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Every range is listed. A click closes the menu before it reports the range,
                    // and a check mark shows the current range.
                    DiscoveryTimeRange.entries.forEach { range ->
                        DropdownMenuItem(
                            text = { Text(range.label) },
                            onClick = {
                                expanded = false
                                onTimeRange(range)
                            },
                            trailingIcon = {
                                if (range == timeRange) {
                                    Icon(Icons.Default.Check, contentDescription = null)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a segmented choice of ranking windows given in days, where 0 stands for no limit. Only the
 * caller changes the selection. When singleOption is true, taps are ignored.
 */
@Composable
fun RankingWindowSegment(
    window: Int,
    realWorks: Boolean,
    onSelect: (Int) -> Unit,
    singleOption: Boolean = false,
) {
    // singleOption shows only 0. realWorks adds 180, giving 7, 30, 180, 0; otherwise the list is
    // 7, 30, 0. A current window of 180 also forces the longer list, so that value still has a
    // tab.
    val windows = when {
        singleOption -> listOf(0)
        realWorks || window == 180 -> listOf(7, 30, 180, 0)
        else -> listOf(7, 30, 0)
    }
    // A window missing from the list gives −1, and in that case no tab is marked active.
    val selectedIndex = windows.indexOf(window)
    val indicator = rememberCategoryIndicator(selectedIndex, AppPalette.accent)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp),
        shape = AppCorners.control,
        color = Color(0xFFF0F2F7),
        border = BorderStroke(1.dp, Color(0xFFE3E7F0)),
    ) {
        // The 3dp inset is applied before the container modifier, so the indicator lays out inside
        // the inset and not against the border.
        Row(
            modifier = Modifier
                .padding(3.dp)
                .then(indicator.container()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Each value gets an equal-width, full-height cell. The click handler passes the value
            // on only when singleOption is false.
            windows.forEachIndexed { index, value ->
                val active = window == value
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .then(indicator.item(index))
                        .semantics {
                            selected = active
                            role = Role.Tab
                        }
                        .noRippleClickable { if (!singleOption) onSelect(value) },
                    contentAlignment = Alignment.Center,
                ) {
                    // 0 becomes "全部", 180 becomes "半年", and any other value becomes its number
                    // with "天", so 7 shows as "7天".
                    val label = when (value) {
                        0 -> "全部"
                        180 -> "半年"
                        else -> "${value}天"
                    }
                    // A grey label is always drawn as the base layer.
                    Text(
                        label,
                        color = Color(0xFF737B8A),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                    )
                    // A white copy of the label sits in an overlay the same size as the cell,
                    // centered the same way, and carries indicator.foreground(index). The two
                    // labels therefore line up exactly.
                    Box(
                        Modifier.matchParentSize().then(indicator.foreground(index)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Shows a scrolling row of RankingShelf tabs. The selected tab is marked by darker bold text and
 * an orange sparkle with a tail drawn behind its label. The indicator here mainly supplies the
 * bounds that the auto-scroll needs.
 */
@Composable
internal fun RankingShelfTabs(
    current: RankingShelf,
    onSelect: (RankingShelf) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val scrollState = rememberScrollState()
        // The selection color is transparent and the corners are square, so the visible selection
        // cue comes from the text and star styling.
        val indicator = rememberCategoryIndicator(
            selectedIndex = current.ordinal,
            selectedColor = Color.Transparent,
            cornerRadius = 0.dp,
        )
        // The 20dp margin matches the row's content padding, so a tab scrolled into view stays
        // clear of that padding.
        KeepCategorySelectionVisible(
            indicator = indicator,
            selectedIndex = current.ordinal,
            scrollState = scrollState,
            viewportWidth = maxWidth,
            horizontalPadding = 20.dp,
        )
        // Because the padding comes after horizontalScroll, the 20dp sits inside the scrolled
        // content and scrolls with the tabs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .padding(horizontal = 20.dp)
                .then(indicator.container()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            RankingShelf.entries.forEach { shelf ->
                val selected = current == shelf
                val textColor = animatedSelectionColor(
                    if (selected) Color(0xFF17171B) else Color(0xFF626875),
                    label = "rankingTabText",
                )
                // Unselected tabs animate the star to transparent, so it fades out instead of
                // disappearing at once.
                val starColor = animatedSelectionColor(
                    if (selected) Color(0xFFFF9900) else Color.Transparent,
                    label = "rankingTabStar",
                )
                // drawBehind comes before the 20dp end padding, so it draws over the whole 48dp
                // box, and the sparkle lands in that end padding beside the label.
                Box(
                    modifier = Modifier
                        .height(48.dp)
                        .then(indicator.item(shelf.ordinal))
                        .semantics {
                            this.selected = selected
                            role = Role.Tab
                        }
                        .noRippleClickable { onSelect(shelf) }
                        .drawBehind {
                            // Sparkle near the top-right corner with a swept tail trailing to the left.
                            val unit = 1.dp.toPx()
                            // The sparkle is centered 15dp from the right edge and 29dp from the
                            // top, with a 9.5dp radius, so it spans about 19.5dp to 38.5dp
                            // vertically within the 48dp height.
                            val centerX = size.width - 15 * unit
                            val centerY = 29 * unit
                            val radius = 9.5f * unit
                            // The outline runs clockwise from the top point. It narrows toward the
                            // center, bulges into a rounded lobe on the right, reaches a sharp
                            // bottom point, and mirrors the same lobe on the left before returning
                            // to the top.
                            val petal = Path().apply {
                                moveTo(centerX, centerY - radius)
                                cubicTo(
                                    centerX + 0.23f * radius,
                                    centerY - radius,
                                    centerX + 0.2f * radius,
                                    centerY - radius * 0.4f,
                                    centerX + radius * 0.48f,
                                    centerY - radius * 0.25f,
                                )
                                cubicTo(
                                    centerX + radius,
                                    centerY - 0.1f * radius,
                                    centerX + radius,
                                    centerY + 0.1f * radius,
                                    centerX + radius * 0.48f,
                                    centerY + radius * 0.25f,
                                )
                                cubicTo(
                                    centerX + 0.2f * radius,
                                    centerY + radius * 0.4f,
                                    centerX + 0.23f * radius,
                                    centerY + radius,
                                    centerX,
                                    centerY + radius,
                                )
                                cubicTo(
                                    centerX - 0.23f * radius,
                                    centerY + radius,
                                    centerX - 0.2f * radius,
                                    centerY + radius * 0.4f,
                                    centerX - radius * 0.48f,
                                    centerY + radius * 0.25f,
                                )
                                cubicTo(
                                    centerX - radius,
                                    centerY + 0.1f * radius,
                                    centerX - radius,
                                    centerY - 0.1f * radius,
                                    centerX - radius * 0.48f,
                                    centerY - radius * 0.25f,
                                )
                                cubicTo(
                                    centerX - 0.2f * radius,
                                    centerY - radius * 0.4f,
                                    centerX - 0.23f * radius,
                                    centerY - radius,
                                    centerX,
                                    centerY - radius,
                                )
                                close()
                            }
                            // The tail stops about 0.67 × 9.5 + 1.5 ≈ 7.9dp left of the sparkle
                            // center, which is near the left lobe. It starts 1dp from the box's
                            // left edge.
                            val tailEnd = centerX - radius * 0.67f - 1.5f * unit
                            val tailStart = 1 * unit
                            val tailLength = tailEnd - tailStart
                            // The upper edge runs from centerY + 5dp to the tail end at centerY +
                            // 4dp. A small quadratic hook then reaches 2dp further right at
                            // centerY + 7dp. The lower edge bows down through centerY + 14dp as it
                            // returns, which makes the tail thicker in the middle.
                            val leftWing = Path().apply {
                                moveTo(tailStart, 5 * unit + centerY)
                                cubicTo(
                                    tailStart + 0.35f * tailLength,
                                    centerY + 10 * unit,
                                    tailStart + 0.72f * tailLength,
                                    centerY + 8 * unit,
                                    tailEnd,
                                    centerY + 4 * unit,
                                )
                                quadraticTo(
                                    tailEnd + unit,
                                    5.5f * unit + centerY,
                                    tailEnd + 2 * unit,
                                    7 * unit + centerY,
                                )
                                cubicTo(
                                    tailStart + 0.68f * tailLength,
                                    centerY + 14 * unit,
                                    tailStart + tailLength * 0.3f,
                                    centerY + 11 * unit,
                                    tailStart,
                                    5 * unit + centerY,
                                )
                                close()
                            }
                            // The tail is drawn first, so the sparkle covers the tail's tip.
                            drawPath(leftWing, starColor)
                            drawPath(petal, starColor)
                        }
                        .padding(top = 5.dp, end = 20.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The label weight switches between bold and normal at once, while the color
                    // animates.
                    Text(
                        text = shelf.label,
                        color = textColor,
                        fontSize = 18.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        lineHeight = 25.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Shows a scrolling row of pill-shaped tabs for profile sections. The default list holds six tab
 * and label pairs, and callers may pass their own. The selected pill uses selectedColor, and its
 * bold label is layered over a grey one through the indicator's foreground modifier.
 */
@Composable
fun ProfileContentMotionTabs(
    selected: ProfilePartProfileTab,
    onSelect: (ProfilePartProfileTab) -> Unit,
    tabs: List<Pair<ProfilePartProfileTab, String>> = listOf(
        ProfilePartProfileTab.Works to "作品",
        ProfilePartProfileTab.Articles to "文章",
        ProfilePartProfileTab.Liked to "点金",
        ProfilePartProfileTab.Saved to "收藏",
        ProfilePartProfileTab.Community to "社区",
        ProfilePartProfileTab.Activity to "动态",
    ),
    selectedColor: Color = AppPalette.controlContainer,
) {
    // A selected tab that is not in the list gives −1, and then no tab is marked active.
    val selectedIndex = tabs.indexOfFirst { it.first == selected }
    // A 50dp corner radius on 36dp-high items makes the indicator a full pill.
    val indicator = rememberCategoryIndicator(
        selectedIndex = selectedIndex,
        selectedColor = selectedColor,
        cornerRadius = 50.dp,
    )
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 10.dp),
    ) {
        val scrollState = rememberScrollState()
        // The 8dp margin keeps the selected pill off the viewport edge after scrolling.
        KeepCategorySelectionVisible(
            indicator = indicator,
            selectedIndex = tabs.indexOfFirst { it.first == selected },
            scrollState = scrollState,
            viewportWidth = maxWidth,
            horizontalPadding = 8.dp,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .then(indicator.container()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { index, (tab, label) ->
                val active = selected == tab
                // The minimum size stops short labels from making pills smaller than 58 × 36dp.
                Box(
                    modifier = Modifier
                        .widthIn(min = 58.dp)
                        .heightIn(min = 36.dp)
                        .then(indicator.item(index))
                        .semantics {
                            this.selected = active
                            role = Role.Tab
                        }
                        .noRippleClickable { onSelect(tab) },
                    contentAlignment = Alignment.Center,
                ) {
                    // A grey medium-weight label is always present as the base layer.
                    Text(
                        label,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.Gray,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 22.sp,
                        maxLines = 1,
                    )
                    // A bold copy of the label in onControlContainer sits in a same-size overlay
                    // that carries indicator.foreground(index), aligned with the grey label
                    // beneath.
                    Box(
                        Modifier.matchParentSize().then(indicator.foreground(index)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = AppPalette.onControlContainer,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 22.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
