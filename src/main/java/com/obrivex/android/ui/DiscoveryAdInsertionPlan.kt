/*
 * Keeps the set of work keys after which discovery ads go, adding at most one new anchor per
 * update when the viewport allows.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.DiscoveryAdFrequencyConfig

internal class DiscoveryAdInsertionPlan {
    var anchors = emptySet<String>()
        private set

    fun update(
        workKeys: List<String>,
        firstVisible: Int,
        lastVisible: Int,
        eligible: Boolean,
        columns: Int = 1,
        config: DiscoveryAdFrequencyConfig = DiscoveryAdFrequencyConfig(),
        retain: (String) -> Boolean,
    ): Set<String> {
        if (firstVisible < 0 || lastVisible < 0 || lastVisible >= workKeys.size) return anchors
        // Drop anchors scrolled above the viewport unless the session still holds their placement.
        val retained = anchors.filterTo(linkedSetOf()) { anchor ->
            retain(anchor) || workKeys.indexOf(anchor) >= firstVisible
        }
        anchors = retained
        if (!eligible || !config.enabled) return anchors
        // While an unheld anchor is still at or below the first visible item, no new one is added.
        if (retained.any { anchor -> workKeys.indexOf(anchor) >= firstVisible && !retain(anchor) }) return anchors
        // New anchor goes at the end of the row holding the last visible item.
        val rowEnd = ((lastVisible / columns.coerceAtLeast(1) + 1) * columns.coerceAtLeast(1) - 1)
            .coerceAtMost(workKeys.lastIndex)
        val lastAnchor = retained.map { workKeys.indexOf(it) }.maxOrNull()
        // No anchor is added when it would be closer to the previous one than
        // config.minWorksBetweenAds.
        if (lastAnchor != null && rowEnd - lastAnchor < config.minWorksBetweenAds) return anchors
        anchors = retained + workKeys[rowEnd]
        return anchors
    }
}
