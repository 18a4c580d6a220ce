/*
 * Bundles an edition with its introduction, tag and award entries; policy defaults to null.
 */
package com.obrivex.android.platform

data class AwardResults(
    val edition: AwardEdition,
    val introduction: String,
    val tag: String,
    val entries: List<CompetitionAward>,
    val policy: CompetitionPolicy? = null,
)
