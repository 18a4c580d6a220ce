/*
 * Draws the first three listings of a ranking as featured cards in one padded column, numbered 1
 * to 3, and opens the store page on tap. Preview playback runs only while it is enabled and the
 * rules view held in showRules is closed. Reading that state during composition means opening the
 * rules stops previews on the next recomposition.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing

internal class RankingWorkListContent(
    private val works: List<AppListing>,
    private val shelf: RankingShelf,
    private val shownPlaybackEnabled: Boolean,
    private val onOpenStore: (AppListing) -> Unit,
    private val showRules: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // take(3) accepts shorter lists: with two works only ranks 1 and 2 appear, and with
            // none the column is empty.
            works
                .take(3)
                .forEachIndexed { index, listing ->
                    key(listing.id) {
                        // The enclosing key(listing.id) keeps each card's composition state with
                        // its listing when the order changes.
                        RankingFeaturedCard(
                            rank = index + 1,
                            listing = listing,
                            shelf = shelf,
                            previewPlaybackEnabled = shownPlaybackEnabled &&
                                !showRules.value,
                            onClick = { onOpenStore(listing) },
                        )
                    }
                }
        }
    }
}
