/*
 * Renders a full-width text button for a lazy list row that shows an error with a retry prompt and
 * calls onLoadMore when tapped.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ProfileSocialLoadMoreButton(
    private val onLoadMore: () -> Unit,
    private val error: String?
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The label runs in the button's RowScope, which is passed on to ProfileSocialRetryLabel.
        TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth(), shape = AppCorners.control, content = { ProfileSocialRetryLabel(error)(this) })
    }
}
