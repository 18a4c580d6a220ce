/*
 * Sorts dp window sizes into phone landscape, tablet landscape and tablet portrait, and sizes the
 * comment panel from them.
 */
package com.obrivex.android.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 手机端横屏使用的紧凑高度断点；平板判定仍依据短边。 */
fun isPhoneLandscapeWindow(maxWidth: Dp, maxHeight: Dp): Boolean =
    maxWidth > maxHeight && maxWidth >= 600.dp && maxHeight < 600.dp

/** 平板横屏的正文最大宽度。 */
val TabletLandscapeContentMaxWidth = 1120.dp

/** 平板竖屏的正文最大宽度。 */
val TabletPortraitContentMaxWidth = 680.dp

/** 平板横屏取窗口宽度的 48%（限制在 480–640dp 且不超过窗口）；竖屏不超过正文最大宽度；展开时占满窗口宽度。 */
fun commentPanelWidth(windowWidth: Dp, windowHeight: Dp, expanded: Boolean): Dp =
    when {
        expanded -> windowWidth
        // For example, 1200dp wide gives 576dp, 900dp gives 432 raised to 480, and 1600dp gives
        // 768 capped at 640.
        isTabletLandscapeWindow(windowWidth, windowHeight) ->
            (windowWidth * 0.48f).coerceIn(480.dp, 640.dp).coerceAtMost(windowWidth)
        isTabletPortraitWindow(windowWidth, windowHeight) ->
            minOf(windowWidth, TabletPortraitContentMaxWidth)
        else -> windowWidth
    }

/**
 * Height at least 600dp and width above it, so this never overlaps phone landscape.
 */
fun isTabletLandscapeWindow(maxWidth: Dp, maxHeight: Dp): Boolean =
    maxHeight >= 600.dp && maxWidth > maxHeight

/**
 * A square window of 600dp or more counts as portrait.
 */
fun isTabletPortraitWindow(maxWidth: Dp, maxHeight: Dp): Boolean =
    maxWidth >= 600.dp && maxHeight >= maxWidth
