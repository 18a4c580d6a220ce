/*
 * Picks autoplaying video cards from their on-screen bounds and carries earlier player IDs
 * forward, with both sets capped at three.
 */
package com.obrivex.android.ui

import androidx.compose.ui.geometry.Rect

/** 按从上到下、从左到右的顺序，选择最多三个完整露出的视频卡片。 */
internal fun selectDiscoveryAutoplayWorkIds(
    cards: List<DiscoveryAutoplayCard>,
    viewport: Rect?,
    playbackEnabled: Boolean = true,
): Set<String> {
    // Cards must lie wholly inside the viewport, with 0.5 of slack for rounding: a card bottom of
    // 800.4 still fits a viewport bottom of 800.
    if (!playbackEnabled || viewport == null || viewport.isEmpty) return emptySet()
    return cards.asSequence()
        .filter {
            it.hasVideo &&
                !it.bounds.isEmpty &&
                it.bounds.left >= viewport.left - 0.5f &&
                it.bounds.top >= viewport.top - 0.5f &&
                it.bounds.right <= viewport.right + 0.5f &&
                it.bounds.bottom <= viewport.bottom + 0.5f
        }
        .sortedWith(compareBy<DiscoveryAutoplayCard> { it.bounds.top }.thenBy { it.bounds.left }.thenBy { it.id })
        .distinctBy { it.id }
        .take(3)
        .map { it.id }
        .toSet()
}

/** 合并当前与之前的视频 ID（当前优先），最多保留三个。 */
internal fun retainDiscoveryVideoPlayers(
    activeIds: Set<String>,
    previousIds: Set<String>,
    playbackEnabled: Boolean,
): Set<String> {
    if (!playbackEnabled) return emptySet()
    // Active IDs come first, so active {a,b} with previous {c,d} yields {a,b,c}.
    return (activeIds.asSequence() + previousIds.asSequence()).distinct().take(3).toSet()
}
