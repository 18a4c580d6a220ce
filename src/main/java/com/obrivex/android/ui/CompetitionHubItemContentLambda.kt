/*
 * Draws one past-competition row in a lazy list, using the index to look up its activity in items.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obrivex.android.platform.PublicActivity


class CompetitionHubItemContentLambda(
    private val items: List<PublicActivity>,
    private val navigation: CompetitionNavigation,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val activity = items[index]
            // Remembered per navigation and activity pair, so the click handler is rebuilt only
            // when one of them changes.
            val onClick = remember(navigation, activity) { CompetitionHubPastCompetitionClick(navigation, activity) }
            PastCompetition(activity, onClick)
    }
}
