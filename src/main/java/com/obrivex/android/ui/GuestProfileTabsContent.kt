/*
 * Shows the profile tabs without counts; choosing any tab requests login and leaves the selected
 * tab unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SignInPrompt(onRequestLogin: () -> Unit, selectedTab: MutableState<ProfilePartProfileTab>) {
    ProfilePartProfileTabs(selectedTab.value, null, null, null, null, null) { onRequestLogin() }
}
