/*
 * Shows the empty state for a user with no public posts, explaining that posts appear once
 * published and approved, with a button that calls onGoCommunity.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable

internal class ProfileScreenPostsEmptyCommunity(
    private val onGoCommunity: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ProfilePartProfileEmptyState(
            icon = Icons.Default.Forum,
            title = "还没有公开文章",
            body = "发布社区内容并通过审核后，会出现在这里。",
            actionLabel = "去社区看看",
            onAction = onGoCommunity,
        )
    }
}
