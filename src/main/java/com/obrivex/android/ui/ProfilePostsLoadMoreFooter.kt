/*
 * Draws a full-width load-more button for a lazy list. While loadingMore is true, the button is
 * disabled and shows a small spinner beside a loading label. Otherwise, pressing it calls
 * onLoadMore.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ProfilePostsLoadMoreFooter(
    private val loadingMore: Boolean,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The button is disabled during loading, so repeated taps cannot call onLoadMore again
        // until loadingMore turns false.
        TextButton(
            onClick = onLoadMore,
            enabled = !loadingMore,
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            shape = AppCorners.control,
        ) {
            if (loadingMore) {
                CircularProgressIndicator(
                    modifier = Modifier.size(17.dp),
                    strokeWidth = 2.dp,
                )
                // Separates the 17dp spinner from the label. It is added only along with the
                // spinner.
                Spacer(Modifier.width(7.dp))
            }
            // The label switches with the same loadingMore flag that controls the spinner and the
            // enabled state.
            Text(if (loadingMore) "加载中" else "加载更多")
        }
    }
}
