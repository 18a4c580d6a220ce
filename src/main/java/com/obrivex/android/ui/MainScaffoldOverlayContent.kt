/*
 * Fills the screen with the settings screen and, layered over it, an animated profile settings
 * page. The settings callbacks write to shared visibility flags. Logout and opening login close
 * settings, creator studio and side menu together, while back closes only settings. A local flag
 * opens the profile page.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.obrivex.android.platform.UserProfile

@Composable
internal fun MainScaffoldOverlayContent(
    appVm: AppViewModel,
    loginVisible: MutableState<Boolean>,
    loggedIn: State<Boolean>,
    entrySettingsVisible: MutableState<Boolean>,
    creatorStudioVisible: MutableState<Boolean>,
    sideMenuVisible: MutableState<Boolean>,
    profile: State<UserProfile?>,
) {
    // The flag is held with remember, so it starts false again each time this composable leaves
    // composition and returns.
    var settingsPageVisible by remember { mutableStateOf(false) }
    // The opaque surface background hides what lies beneath. zIndex 40 orders this box above
    // siblings with lower z-index in the same parent.
    Box(
        modifier = Modifier.fillMaxSize().background(color = AppPalette.surface).zIndex(40f),
        contentAlignment = Alignment.TopStart
    ) {
        SettingsScreen(
            appViewModel = appVm,
            authState = loggedIn.value,
            onLogout = remember(appVm) {
                {
                    // The view model logs out first, then all three panel flags are set to false.
                    // loginVisible is not changed here.
                    appVm.logout()
                    entrySettingsVisible.value = false
                    creatorStudioVisible.value = false
                    sideMenuVisible.value = false
                }
            },
            onBack = remember {
                {
                    // Back closes only the settings overlay. The side menu and creator studio
                    // flags keep their values.
                    entrySettingsVisible.value = false
                }
            },
            onOpenSystem = remember {
                {
                    // If no profile is loaded yet, the flag still stays true, and the page appears
                    // as soon as profile becomes non-null.
                    settingsPageVisible = true
                }
            },
            onOpenLogin = remember(loginVisible) {
                {
                    // Settings, side menu and creator studio are closed in the same callback that
                    // sets loginVisible.
                    entrySettingsVisible.value = false
                    sideMenuVisible.value = false
                    creatorStudioVisible.value = false
                    loginVisible.value = true
                }
            },
        )
        // The profile page is only shown while a profile is loaded and the page was opened.
        val currentProfile = profile.value
        val page = if (currentProfile != null && settingsPageVisible) currentProfile else null
        // page is null while hidden. contentKey maps a shown profile to its id, so a reloaded
        // profile with the same id yields the same key.
        AnimatedPageOverlay(
            page,
            contentKey = remember { { it: UserProfile -> it.id } },
        ) { user ->
            ProfileSettingsPage(
                appViewModel = appVm,
                profile = user,
                onBack = { settingsPageVisible = false },
            )
        }
    }
}
