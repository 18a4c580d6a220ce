/*
 * Fills the shared profile empty-state layout for post lists, with a forum icon and a button wired
 * straight to onGoCommunity.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable

internal class ProfileForumEmptyState(
    private val action: String,
    private val onGoCommunity: () -> Unit
) {
    @Composable
operator fun invoke() {
    ProfilePartProfileEmptyState(
        icon = Icons.Default.Forum,
        title = "还没有${action}过帖子",
        body = "记录喜欢的讨论、攻略和更新，方便随时回看。",
        actionLabel = "去逛社区",
        onAction = onGoCommunity
    )
}
}
