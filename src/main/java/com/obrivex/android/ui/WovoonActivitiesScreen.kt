/*
 * Forwards every parameter unchanged to CompetitionHub, reordered to its positional order:
 * navigation, close, publish and open-work callbacks, then modifier, user id, login callback and
 * view model.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obrivex.android.platform.AppListing

@Composable
fun WovoonActivitiesScreen(
    onClose: () -> Unit,
    onPublish: () -> Unit,
    navigation: com.obrivex.android.ui.CompetitionNavigation,
    onOpenWork: (AppListing) -> Unit,
    currentUserId: String?,
    onLogin: () -> Unit,
    vm: AppViewModel,
    modifier: Modifier = Modifier
) {
    CompetitionHub(navigation, onClose, onPublish, onOpenWork, modifier, currentUserId, onLogin, vm)
}
