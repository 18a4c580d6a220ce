/*
 * Fills the shared profile empty-state layout with a favorite icon, fixed copy and an action
 * button that calls onSearch unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.runtime.Composable

internal class FavoriteEmptyState(
    private val onSearch: () -> Unit
) {
    @Composable
operator fun invoke() {
    ProfilePartProfileEmptyState(
        icon = Icons.Default.Favorite,
        title = "还没有互动动态",
        body = "点赞、收藏或通过淘金玩法游玩后，会按时间出现在这里。",
        actionLabel = "去发现内容",
        onAction = onSearch
    )
}
}
