package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.obrivex.android.platform.UserProfile

/**
 * Content for the activities overlay. It holds no state of its own: every action writes to the
 * scaffold state holders passed in.
 */
private class MainScaffoldContentActivities(
    private val competitionNavigation: CompetitionNavigation,
    private val homeWorkReturn: HomeWorkReturnController,
    private val appVm: AppViewModel,
    private val loginVisible: MutableState<Boolean>,
    private val profile: State<UserProfile?>,
    private val guestAccount: Boolean,
    private val loggedIn: State<Boolean>,
    private val activitiesVisible: MutableState<Boolean>,
    private val legacyCreatorVisible: MutableState<Boolean>,
    private val creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    private val creatorStudioVisible: MutableState<Boolean>,
    private val returningToActivities: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
) : @Composable (Unit) -> Unit {
    @Composable
    override fun invoke(it: Unit) {
        // Only a signed-in, non-guest user is passed on as the current user.
        val wovoonUserId = profile.value?.id.takeIf { loggedIn.value && !guestAccount }
        // Each navigating action first sets activitiesVisible to false. For onViewWork,
        // returningToActivities is set, and returnTo reads tab.value as an argument, so it is
        // taken before openWorkInHome runs and records the tab that was open at the tap.
        WovoonActivitiesScreen(
            onBack = { activitiesVisible.value = false },
            onStartSession = {
                legacyCreatorVisible.value = true
                activitiesVisible.value = false
                creatorStudioInitialSection.value = CreatorStudioSection.Publish
                creatorStudioVisible.value = true
            },
            competitionNavigation = competitionNavigation,
            onViewWork = { listing ->
                activitiesVisible.value = false
                returningToActivities.value = true
                openWorkInHome(
                    returnController = homeWorkReturn,
                    appVm = appVm,
                    tab = tab,
                    tabHistory = tabHistory,
                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                    retainedTabs = retainedTabs,
                    listing = listing,
                    returnTo = HomeWorkReturnTarget.TabPage(tab.value),
                )
            },
            currentUserId = wovoonUserId,
            onLoginRequest = {
                if (!guestFeatureBlocked(appVm)) {
                    // When guestFeatureBlocked returns true, this callback does nothing. Otherwise
                    // the pending message author, return flag and login visibility are handed on
                    // together.
                    requestLoginInPlace(
                        pendingMessageAuthorId = pendingMessageAuthorId,
                        returnToMessagesAfterLogin = returnToMessagesAfterLogin,
                        loginVisible = loginVisible,
                    )
                }
            },
            appVm,
            modifier = Modifier.zIndex(24f),
        )
    }
}
