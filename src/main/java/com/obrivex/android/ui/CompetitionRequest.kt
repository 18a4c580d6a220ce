/*
 * Holds the screen page kind, activity, paging indexes and selected edition.
 */
package com.obrivex.android.ui

internal data class CompetitionRequest(val page: String, val activityId: String?, val entriesPage: Int, val awardsPage: Int, val edition: String)
