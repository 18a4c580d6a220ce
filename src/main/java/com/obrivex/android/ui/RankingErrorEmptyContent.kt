/*
 * Renders the ranking's failure state as a lazy-list item. It shows the given error, or a default
 * title when it is null, and bumps a shared refresh counter when the user retries.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RankingErrorEmptyContent(
    private val error: String?,
    private val refreshKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Retry works only by changing refreshKey, e.g. from 0 to 1.
        RealDiscoveryEmptyState(
            icon = Icons.Default.Refresh,
            title = error ?: "排行榜加载失败",
            body = "请刷新后重试，或换个榜单看看。",
            onRefresh = {
                refreshKey.value = refreshKey.value + 1
            },
        )
    }
}
