/*
 * Shows the received-likes card as a padded lazy-list item, passing it the total count. When
 * counts is null, the safe call hands the card a null likeCount instead of a number.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.ReceivedLikeCounts

private class ReceivedLikesCardItem(
    private val counts: ReceivedLikeCounts?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ReceivedLikesCard(
            likeCount = counts?.total,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}
