/*
 * Holds a request and source; invoking it suspends on `readCompetition`, possibly returning null.
 */
package com.obrivex.android.ui

internal class CompetitionHubSnapshotLoader(
    private val request: CompetitionRequest,
    private val source: CompetitionSource,
) {
    suspend operator fun invoke(): CompetitionSnapshot? = readCompetition(request, source)
}
