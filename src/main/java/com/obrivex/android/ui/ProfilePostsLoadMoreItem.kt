/*
 * Shows a full-width retry button in a lazy list. Pressing it calls onLoadMore again.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class ProfilePostsLoadMoreItem(
    private val onLoadMore: () -> Unit,
    private val error: String?,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth(), shape = AppCorners.control) {
            // The error text goes before the retry prompt. A null error is printed literally as
            // "null" by the string template.
            Text("$error，点此重试")
        }
    }
}
