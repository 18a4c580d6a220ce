/*
 * Bundles four kinds of competition data, each nullable, with a flag that marks the data as
 * unavailable.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.PublicActivity

/**
 * Every field has a default, so CompetitionSnapshot() holds no data and has unavailable set to
 * false.
 */
data class CompetitionSnapshot(
    val activities: List<PublicActivity>? = null,
    val entries: CompetitionEntries? = null,
    val editions: AwardEditions? = null,
    val awards: AwardResults? = null,
    val unavailable: Boolean = false,
)
