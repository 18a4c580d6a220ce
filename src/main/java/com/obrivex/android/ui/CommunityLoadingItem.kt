/*
 * Shows the community loading indicator as a full-width lazy-list item whose fixed height,
 * loadingHeight, is the same size the error item uses.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
internal fun LazyItemScope.CommunityLoadingItem(
    loadingHeight: Dp,
) {
    CommunityLoading(
        Modifier
            .fillMaxWidth()
            .height(loadingHeight),
    )
}
