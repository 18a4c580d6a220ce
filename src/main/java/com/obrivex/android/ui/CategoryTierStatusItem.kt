/*
 * Shows a single line of secondary-colour status text in the category list: either a loading
 * message, an error, or an empty notice.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CategoryTierStatusItem(
    private val loading: Boolean,
    private val error: String?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // Loading takes priority, so the error is ignored while loading is true. When loading is
        // false and error is null, the fixed empty-list message is shown instead.
        val message =
            when {
                loading -> "正在读取分类…"
                else -> error ?: "暂无可用分类"
            }
        Text(
            text = message,
            color = AppPalette.textSecondary,
            fontSize = 14.sp,
            modifier =
                Modifier.padding(
                    horizontal = 16.dp,
                    vertical = 16.dp,
                ),
        )
    }
}
