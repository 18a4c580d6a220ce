/*
 * Shows the failure state for profile posts. The body shows the error message from postsError, or
 * a generic retry hint when that is null, and the reload button calls vm.loadProfilePosts.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ProfileScreenPostsError(
    private val vm: AppViewModel,
    private val postsError: State<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // postsError is read during composition, so a new error message recomposes this state with
        // the updated text.
        ProfilePartProfileEmptyState(
            icon = Icons.Default.ErrorOutline,
            title = "文章加载失败",
            body = postsError.value ?: "请稍后重试。",
            actionLabel = "重新加载",
            onAction = { vm.loadProfilePosts() },
        )
    }
}
