/*
 * Immutable settings for one competition, covering entry, judging, budget, results window, notes
 * and its list of CompetitionPrize entries; as a data class, changes are made with copy().
 */
package com.obrivex.android.platform

data class CompetitionPolicy(
    val theme: String,
    val entryMode: String,
    val acceptingEntries: Boolean,
    val requireApprovedSubmission: Boolean,
    val maxAwardsPerAuthor: Int,
    val cashBudget: String,
    val resultsFrom: String,
    val resultsBy: String,
    val eligibilityNotes: String,
    val judgingNotes: String,
    val prizes: List<CompetitionPrize>,
    // These three default to blank when not supplied.
    val selectionMode: String = "",
    val detailNotice: String = "",
    val awardDisplay: String = "",
)
