/*
 * Shows the profile editor for a given profile as a composable function object. Closing it sets
 * the shared editing flag to false, and its active flag is read from LocalPageMotionActive.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.UserProfile

private class EditProfileContent(
    private val appVm: AppViewModel,
    private val editingProfile: MutableState<Boolean>,
) : @Composable (UserProfile) -> Unit {
    @Composable
    override fun invoke(editing: UserProfile) {
        EditProfileScreen(
            vm = appVm,
            initial = editing,
            onClose = { editingProfile.value = false },
            active = LocalPageMotionActive.current,
        )
    }
}
