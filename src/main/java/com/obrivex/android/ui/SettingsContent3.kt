/*
 * Renders the settings screen as an animated switch between pages keyed by the nullable page held
 * in pageState. Each composition reads the scope's maximum width and height to classify the window
 * as tablet landscape, tablet portrait or phone landscape. It then builds one SettingsPageContent
 * from those flags and all shared state and callbacks. A full-size transparent surface hosts the
 * transition, which renders whichever page is current through that page map.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds settings state and callbacks; all thirteen constructor values are forwarded unchanged to
 * SettingsPageContent, and pageState is also read directly as the transition target.
 */
internal class SettingsContent3(
    private val pageState: MutableState<String?>,
    private val loggedIn: Boolean,
    private val clearCacheNow: () -> Unit,
    private val requestLogout: () -> Unit,
    private val onClose: () -> Unit,
    private val cacheBytesState: MutableState<Long>,
    private val showClearCacheConfirmState: MutableState<Boolean>,
    private val showAboutState: MutableState<Boolean>,
    private val appUpdateState: State<AppUpdateUiState>,
    private val vm: AppViewModel,
    private val onLogout: () -> Unit,
    private val onEditPublicProfile: () -> Unit,
    private val onRequestLogin: () -> Unit
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The flags come from the scope's current bounds, so a resize or rotation recomposes with
        // freshly computed values.
        val tabletLandscape = isTabletLandscapeWindow(scope.maxWidth, scope.maxHeight)
        val tabletPortrait = isTabletPortraitWindow(scope.maxWidth, scope.maxHeight)
        val phoneLandscape = isPhoneLandscapeWindow(scope.maxWidth, scope.maxHeight)
        // One page map for both branches: the sub-page on phones, the root (or, on tablets, the
        // selected page, which has no pane of its own there).
        val pages = SettingsPageContent(
            loggedIn = loggedIn,
            clearCacheNow = clearCacheNow,
            requestLogout = requestLogout,
            onClose = onClose,
            page = pageState,
            tabletLandscape = tabletLandscape,
            tabletPortrait = tabletPortrait,
            phoneLandscape = phoneLandscape,
            cacheBytes = cacheBytesState,
            showClearCacheConfirm = showClearCacheConfirmState,
            showAbout = showAboutState,
            appUpdateState = appUpdateState,
            vm = vm,
            onLogout = onLogout,
            onEditPublicProfile = onEditPublicProfile,
            onRequestLogin = onRequestLogin,
        )
        // Square corners, a transparent colour and zero elevation let the parent's background show
        // through with no visible edge or shadow.
        Surface(modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(0.dp), color = Color.Transparent, shadowElevation = 0.dp) {
            // isForward ignores the old page: a move to any non-null page, even from one sub-page
            // to another, animates forward, and only a move to null animates backward.
            AppPageTransition(
                targetState = pageState.value, modifier = Modifier.fillMaxSize(), isForward = { _, new ->
                    new != null
                }, content = { page ->
                    if (page != SETTINGS_PAGE_ROOT && !tabletPortrait && !tabletLandscape) {
                        pages(page)
                    } else {
                        pages(page)
                    }
                }
            )
        }
    }
}
