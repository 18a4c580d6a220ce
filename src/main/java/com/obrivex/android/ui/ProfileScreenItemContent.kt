/*
 * Renders the profile hero as one lazy-list item, passing it the current login flag, profile and
 * total received likes, plus click handlers that write to the shared MutableState holders owned by
 * the screen. Most handlers check login when clicked: a logged-in tap sets a destination, the
 * QR-login flag or the edit flag, and any other tap falls back to onRequestLogin. Settings opens
 * without a login check. Quick actions are hidden while settings, a destination, an author
 * overlay, the edit view or community shortcuts are open.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.UserProfile

/**
 * Holds State objects so that each composition reads their current values, and MutableState
 * objects so that click handlers can open pages that the enclosing screen observes.
 */
internal class ProfileScreenItemContent(
    private val onRequestLogin: () -> Unit,
    private val onSearch: () -> Unit,
    private val loggedIn: State<Boolean>,
    private val showQrLogin: MutableState<Boolean>,
    private val destination: MutableState<ProfilePartProfileDestination?>,
    private val profile: State<UserProfile?>,
    private val showEdit: MutableState<Boolean>,
    private val phoneLandscape: Boolean,
    private val showSettings: MutableState<Boolean>,
    private val authorOverlayId: MutableState<String?>,
    private val communityShortcutsVisible: MutableState<Boolean>,
    private val receivedLikeCounts: State<ReceivedLikeCounts?>,
    private val settingsInitialPage: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: LazyItemScope) {
        // Quick actions are shown only while no overlay or sub-page is open.
        val primaryStackVisible = !showSettings.value && destination.value == null && authorOverlayId.value == null && !showEdit.value && !communityShortcutsVisible.value
        // Reading these values during composition makes the item recompose when login, profile or
        // like counts change.
        val isLoggedIn = loggedIn.value
        val currentProfile = profile.value
        // Stays null until like counts are loaded, and the hero receives that null unchanged.
        val totalReceivedLikes = receivedLikeCounts.value?.total
        // The click handlers read the login and profile state at click time.
        val onRequestQrLogin: () -> Unit = { if (loggedIn.value) showQrLogin.value = true else onRequestLogin() }
        val onShowFollowing: () -> Unit = { if (loggedIn.value) destination.value = ProfilePartProfileDestination.Following else onRequestLogin() }
        val onShowFollowers: () -> Unit = { if (loggedIn.value) destination.value = ProfilePartProfileDestination.Followers else onRequestLogin() }
        val onShowReceivedLikes: () -> Unit = { if (loggedIn.value) destination.value = ProfilePartProfileDestination.ReceivedLikes else onRequestLogin() }
        val onShowPosts: () -> Unit = { if (loggedIn.value) destination.value = ProfilePartProfileDestination.Posts else onRequestLogin() }
        // Editing also needs a loaded profile, so a logged-in user whose profile is still null is
        // sent to onRequestLogin instead.
        val onEditProfile: () -> Unit = { if (loggedIn.value && profile.value != null) showEdit.value = true else onRequestLogin() }
        // Clears any requested start page first, so settings opens at its default page rather than
        // at one left over from an earlier request.
        val onOpenSettings: () -> Unit = { settingsInitialPage.value = null; showSettings.value = true }
        ProfilePartProfileHero(
            showQuickActions = primaryStackVisible,
            loggedIn = isLoggedIn,
            profile = currentProfile,
            totalReceivedLikes = totalReceivedLikes,
            onRequestLogin = onRequestLogin,
            onSearch = onSearch,
            onShowQrLogin = onRequestQrLogin,
            onShowFollowing = onShowFollowing,
            onShowFollowers = onShowFollowers,
            onShowReceivedLikes = onShowReceivedLikes,
            onShowPosts = onShowPosts,
            onEditProfile = onEditProfile,
            onOpenSettings = onOpenSettings,
            phoneLandscape = phoneLandscape,
        )
    }
}
