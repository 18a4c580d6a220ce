/*
 * Supplies the profile quick-actions row as a lazy list item. The creator and community actions
 * check the login state when clicked and call onRequestLogin when logged out, while the contact
 * action passes straight through. Verification flags come from the submission state and the
 * current profile.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.UserProfile

internal class QuickActionsItem(
    private val loggedIn: State<Boolean>,
    private val onOpenCreatorSection: (CreatorStudioSection) -> Unit,
    private val onRequestLogin: () -> Unit,
    private val shortcutDirectory: WorkCommunityDirectoryState,
    private val communityShortcutsVisible: MutableState<Boolean>,
    private val onContactUs: () -> Unit,
    private val submission: SubmissionState,
    private val profile: State<UserProfile?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope
    ) {
        ProfileQuickActions(
            onCreator = { section ->
            if (loggedIn.value) onOpenCreatorSection(section) else onRequestLogin()
        }, onCommunities = {
            if (loggedIn.value) {
                // Reset the shortcut directory to the followed works before showing it
                shortcutDirectory.query = ""
                shortcutDirectory.following = true
                shortcutDirectory.loadedKey = null
                shortcutDirectory.values = emptyList()
                // The shortcut list is shown only after this handler has cleared the query, loaded
                // key and values, so opening it here does not reuse an earlier search or result
                // list.
                communityShortcutsVisible.value = true
            } else {
                onRequestLogin()
            }
        }, onContact = onContactUs, realNameVerified = this.submission.value, loggedIn = this.loggedIn.value, verificationStatus = this.profile.value?.identityVerificationStatus)
    }

}
