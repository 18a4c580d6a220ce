/*
 * Holds an id and source; invoking it suspends on `readEntryAwards`, possibly returning null.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AwardResults

internal class CompetitionHubAwardsLoader(
    private val id: String,
    private val source: CompetitionSource,
) {
    suspend operator fun invoke(): AwardResults? = readEntryAwards(id, source)
}
