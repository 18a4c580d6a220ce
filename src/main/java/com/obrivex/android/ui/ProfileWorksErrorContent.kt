/*
 * Shows the public-works error state with a generic retry text when worksError is null; its button
 * calls loadProfileWorks on the model.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun WorksErrorContent(model: AppViewModel, worksError: State<String?>) {
    ProfilePartProfileEmptyState(
        Icons.Default.ErrorOutline,
        "公开作品加载失败",
        worksError.value ?: "请稍后重试。",
        "重新加载",
        model::loadProfileWorks,
        false,
    )
}
