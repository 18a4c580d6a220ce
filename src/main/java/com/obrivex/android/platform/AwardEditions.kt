/*
 * Groups a list of award editions with a flag saying whether more remain.
 */
package com.obrivex.android.platform

data class AwardEditions(
    val items: List<AwardEdition>,
    val hasMore: Boolean,
)
