/*
 * Packages openActivities with its navigation, inbox and visibility state into a no-argument
 * callback for UI code.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

private class ActivitiesOpenAction(
    private val competitionNavigation: CompetitionNavigation,
    private val activityInbox: ActivityInbox,
    private val activitiesVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = openActivities(competitionNavigation, activityInbox, activitiesVisible)
}
