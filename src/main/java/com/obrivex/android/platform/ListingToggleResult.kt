/*
 * Carries a toggle's new state and the like and favorite counts, either possibly null.
 */
package com.obrivex.android.platform

data class ListingToggleResult(
    val enabled: Boolean,
    val likes: Long?,
    val favorites: Long?,
)
