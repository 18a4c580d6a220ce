/*
 * Shows the empty posts state for a signed-out user: a forum icon and a message saying posts will
 * sync to the profile after login, with the action wired to onRequestLogin.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable

internal class ProfileScreenLoggedOutPostsEmpty(
    private val onRequestLogin: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ProfilePartProfileEmptyState(
            icon = Icons.Default.Forum,
            title = "你的文章会在这里出现",
            body = "登录后，公开社区帖子会同步到个人主页。",
            actionLabel = "",
            onAction = onRequestLogin,
            false,
        )
    }
}
