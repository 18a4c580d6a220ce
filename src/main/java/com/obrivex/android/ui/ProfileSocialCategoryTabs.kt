/*
 * Draws the pair of tabs that switch a profile's social list between followed users and followed
 * communities, and reports the tapped side through the callback.
 */
package com.obrivex.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ProfileSocialCategoryTabs(
    private val followingCommunities: Boolean,
    private val onFollowingCategory: (Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Selection is the negation of the flag, so exactly one of the two tabs is selected at a
        // time; this one reports false when tapped.
        Tab(selected = !followingCommunities, onClick = {
            onFollowingCategory(false)
        }, text = {
            Text("关注用户")
        }, unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant)
        Tab(selected = followingCommunities, onClick = {
            onFollowingCategory(true)
        }, text = {
            Text("关注社区")
        }, unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
