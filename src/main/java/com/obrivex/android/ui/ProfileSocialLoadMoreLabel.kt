/*
 * Builds the contents of a load-more button row, switching on the loadingMore flag between a
 * spinner with a loading text and a plain load-more text.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileSocialLoadMoreLabel(
    private val loadingMore: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (loadingMore) {
            // While loading, a 17 dp spinner and a 7 dp gap come before the text.
            CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(7.dp))
        }
        Text(text = if (loadingMore) "加载中" else "加载更多")
    }
}
