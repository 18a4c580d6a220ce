/*
 * Shows the work-detail community entry in a lazy list item; activating it always opens the
 * community with the DISCUSSION post type.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.CommunityPostType

@Composable
internal fun LazyItemScope.CommunityEntryItem(
    onOpenCommunity: (CommunityPostType) -> Unit
) {
    WorkDetailCommunityEntry(
        { onOpenCommunity(CommunityPostType.DISCUSSION) }
    )
}
