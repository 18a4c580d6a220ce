/*
 * Draws an author's avatar from the profile's avatarUrl, paired with a name that is passed
 * separately from the profile.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import com.obrivex.android.platform.UserSocialProfile

private class FollowingAuthorAvatar(
    private val author: UserSocialProfile,
    private val name: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        homeStoreDetailAuthorAvatar(author.avatarUrl, name)
    }
}
