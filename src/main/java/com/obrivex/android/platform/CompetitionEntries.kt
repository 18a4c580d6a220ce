/*
 * One page of a competition's app listings, with rules and phase.
 */
package com.obrivex.android.platform

data class CompetitionEntries(
    val competition: CompetitionRules,
    val items: List<AppListing>,
    val hasMore: Boolean,
    val phase: String = ""
)
