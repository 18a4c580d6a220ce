/*
 * Draws one ranked row below the featured cards, numbered by position, and opens the store page
 * for its listing on tap.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obrivex.android.platform.AppListing

internal class RankingWorkItemContent(
    private val items: List<AppListing>,
    private val shelf: RankingShelf,
    private val onOpenStore: (AppListing) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws; index 0 is drawn as rank 4 because of the offset below.
        val listing = items[index]
        // Ranks continue after the three featured cards.
        RankingWorkRow(
            rank = index + 4,
            listing = listing,
            shelf = shelf,
            onClick = {
                onOpenStore(listing)
            },
        )
    }
}
