/*
 * Shows the activities screen as a composable object and wires its callbacks to shared navigation
 * and visibility state. Publishing hides activities and opens the creator studio at its Publish
 * section. Opening a work hides activities, marks a return to them and opens the work in home,
 * with the current tab as the return target. A login request is first offered to
 * guestFeatureBlocked, and it reaches in-place login only when that returns false.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.obrivex.android.platform.UserProfile

/**
 * The Unit argument carries nothing, so every input comes from the constructor's states and
 * controllers.
 */
internal class MainScaffoldContentActivities(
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
        // The zIndex of 24 draws this screen above siblings with a lower zIndex in the same parent
        // layout.
        WovoonActivitiesScreen(
            onClose = { activitiesVisible.value = false },
            onPublish = {
                legacyCreatorVisible.value = true
                activitiesVisible.value = false
                creatorStudioInitialSection.value = CreatorStudioSection.Publish
                creatorStudioVisible.value = true
            },
            navigation = competitionNavigation,
            onOpenWork = { listing ->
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
                    returnTarget = HomeWorkReturnTarget.TabPage(tab.value),
                )
            },
            currentUserId = wovoonUserId,
            onLogin = {
                if (!guestFeatureBlocked(appVm)) {
                    // Reached only when there is no runtime or auth store, or the account is not a
                    // guest.
                    requestLoginInPlace(
                        pendingMessageAuthorId = pendingMessageAuthorId,
                        returnToMessagesAfterLogin = returnToMessagesAfterLogin,
                        loginVisible = loginVisible,
                    )
                }
            },
            vm = appVm,
            modifier = Modifier.zIndex(24f),
        )
    }
}

/**
 * True when the account is a guest one: the guest is asked to upgrade the account instead of
 * being sent to the login.
 */
internal fun guestFeatureBlocked(appVm: AppViewModel): Boolean {
    // With no runtime or auth store, the account counts as non-guest, so callers go on to the
    // normal login.
    val auth = appVm.runtime?.authStore ?: return false
    if (!auth.isGuest()) return false
    // The upgrade request is made as a side effect, so a true result means the guest has already
    // been redirected.
    auth.requestGuestUpgrade()
    return true
}
