/*
 * Holds the filters for one discovery request. The shelf is required, while major, category, root
 * and orientation are optional. The time range defaults to All, alongside selection seed and
 * revision values.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.Category

internal data class DiscoveryQuery(
    val shelf: RealDiscoveryShelf,
    val major: RealDiscoveryMajor? = null,
    val category: Category? = null,
    val root: Category? = null,
    val flatCategories: Boolean = false,
    val orientation: DiscoveryOrientation? = null,
    val timeRange: DiscoveryTimeRange = DiscoveryTimeRange.All,
    val selectionSeed: Long? = null,
    val selectionRevision: Long = 0
)
