/*
 * Holds one loaded discovery page: entries, whether more pages follow, the last page number and
 * official slots.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.OfficialPickSlot

data class DiscoveryPage(
    val entries: List<DiscoveryEntry>,
    val hasMore: Boolean = false,
    val lastPage: Int? = null,
    val officialSlots: List<OfficialPickSlot> = emptyList(),
)
