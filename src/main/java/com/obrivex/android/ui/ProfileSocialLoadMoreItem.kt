/*
 * Renders the full-width load-more row of a lazy list as a text button padded 10 dp vertically,
 * with its label built by ProfileSocialLoadMoreLabel.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileSocialLoadMoreItem(
    private val loadingMore: Boolean,
    private val onLoadMore: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The button is disabled while loadingMore is true, so taps during a load do not call
        // onLoadMore a second time.
        TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp), enabled = !loadingMore, shape = AppCorners.control, content = { ProfileSocialLoadMoreLabel(loadingMore)(this) })
    }
}
