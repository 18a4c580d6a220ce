/*
 * Renders one discovery shelf as a lazy list from a motion snapshot, as a function object usable
 * wherever a composable taking that snapshot is expected. The snapshot supplies the query, feed
 * state, entries and list state, while the constructor fixes callbacks, the ad session and layout
 * flags. Feed flags choose among skeletons, error states, empty states, or entries interleaved
 * with GroMore ad items and a paging footer. Nested scroll, bounds reporting, autoplay and active
 * ads apply only while this instance's query is the one shown and page motion is active.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing

internal class DiscoverListContent(
    private val query: DiscoveryQuery,
    private val active: Boolean,
    private val filterScrollConnection: DiscoverFilterScrollConnection,
    private val bottomInset: Dp,
    private val refresh: () -> Unit,
    private val tabletLandscape: Boolean,
    private val adSession: DiscoveryAdSession,
    private val categoriesVisible: Boolean,
    private val onOpenStore: (AppListing) -> Unit,
    private val controller: DiscoveryFeedController,
    private val listBounds: MutableState<Rect?>,
    private val onMenu: () -> Unit,
    private val onSearch: () -> Unit,
) : @Composable (DiscoveryListMotionSnapshot) -> Unit {
    @Composable
    override fun invoke(shown: DiscoveryListMotionSnapshot) {
        // True only when the snapshot belongs to this instance's query and page motion is active;
        // a list displayed for another query stays passive.
        val current = shown.query == query && LocalPageMotionActive.current
        val feed = shown.feed
        val entries = shown.entries
        val shelf = shown.query.shelf
        val squareCards = shelf == RealDiscoveryShelf.Official
        // A feed that has neither loaded nor failed counts as loading, so the very first frame
        // shows skeletons rather than an empty state.
        val loading = feed.loading || (!feed.loaded && feed.error == null)
        val refreshError = feed.error
        val listState = shown.listState
        // Autoplay and retained players only apply to the list that is currently shown.
        val autoPlayWorkIds = if (current) shown.autoPlayWorkIds else emptySet()
        val retainedPlayerIds = if (current) shown.retainedPlayerIds else emptySet()
        val recordCardBounds = shown.recordCardBounds
        val adsActive = active && current
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .then(if (current) Modifier.nestedScroll(filterScrollConnection) else Modifier)
                .onGloballyPositioned { coordinates ->
                    if (current) listBounds.value = coordinates.boundsInRoot()
                },
            state = listState,
            contentPadding = PaddingValues(top = 0.dp, bottom = bottomInset + 24.dp),
        ) {
            // A banner appears only when entries already exist; with no entries the empty-state
            // branch shows the error instead.
            if (refreshError != null && entries.isNotEmpty()) {
                item(key = "discovery_refresh_error") {
                    DiscoverErrorItem(squareCards, refresh)
                }
            }
            item {
                DiscoverHeaderItem(onMenu, onSearch)(this)
            }
            when {
                // Branch order matters: an empty feed that is still loading shows skeletons even
                // if an error is also set.
                loading && entries.isEmpty() -> {
                    // On a tablet in landscape, 3 square skeletons are shown; otherwise 5 row
                    // skeletons are shown.
                    if (tabletLandscape) {
                        items(3) { DiscoverSquareSkeleton() }
                    } else {
                        items(5) { DiscoverEntrySkeleton() }
                    }
                }
                refreshError != null && entries.isEmpty() -> {
                    item {
                        DiscoverEmptyStateItem(refreshError, squareCards, refresh)
                    }
                }
                // An empty official shelf shows the official picks item instead of the generic
                // shelf empty state.
                squareCards && entries.isEmpty() -> {
                    item { DiscoverOfficialPicksItem(refresh) }
                }
                entries.isEmpty() -> {
                    item { DiscoverShelfEmptyStateItem(shelf, refresh) }
                }
                else -> {
                    if (squareCards) {
                        // The interval must be positive, because chunked rejects non-positive
                        // sizes. With an interval of 6 and 14 entries, the chunks are 6, 6 and 2,
                        // and ad items go before chunks 1 and 2.
                        entries.chunked(GroMoreAdState.interval("DISCOVERY"))
                            .forEachIndexed { index, chunk ->
                                if (index > 0) {
                                    item(key = "gromore-grid-${shelf.name}-$index") {
                                        DiscoverGroMoreGridItem(
                                            adSession = adSession,
                                            shelf = shelf,
                                            index = index,
                                            shownActive = adsActive,
                                            categoriesVisible = categoriesVisible,
                                        )
                                    }
                                }
                                // Each chunk is laid out two cards per row, so a chunk of 5 gives
                                // rows of 2, 2 and 1.
                                chunk.chunked(2).forEach { rowEntries ->
                                    item(key = "${shelf.name}-${rowEntries.joinToString("-") { it.key }}") {
                                        DiscoverWorkGridRowItem(
                                            row = rowEntries,
                                            autoPlayWorkIds = autoPlayWorkIds,
                                            retainedPlayerIds = retainedPlayerIds,
                                            recordCardBounds = recordCardBounds,
                                            onOpenStore = onOpenStore,
                                        )
                                    }
                                }
                            }
                    } else {
                        // This is a 1-based position counter used to decide where ad items are
                        // inserted.
                        var cardIndex = 0
                        entries.forEach { entry ->
                            cardIndex += 1
                            // With an interval of 5, an ad goes before the 6th, 11th and later
                            // entries, which matches the grid's placement after every full
                            // interval. The modulo would throw if the interval were zero.
                            if (cardIndex > 1 && (cardIndex - 1) % GroMoreAdState.interval("DISCOVERY") == 0) {
                                // The ad key reuses the key of the entry that follows it, keeping
                                // the key stable while that entry stays in the list.
                                item(key = "gromore-${shelf.name}-${entry.key}") {
                                    DiscoverGroMoreEntryItem(
                                        adSession = adSession,
                                        shelf = shelf,
                                        entry = entry,
                                        shownActive = adsActive,
                                        categoriesVisible = categoriesVisible,
                                    )
                                }
                            }
                            item(key = "${shelf.name}-${entry.key}") {
                                DiscoverWorkRowItem(
                                    entry = entry,
                                    autoPlayWorkIds = autoPlayWorkIds,
                                    retainedPlayerIds = retainedPlayerIds,
                                    recordCardBounds = recordCardBounds,
                                    onOpenStore = onOpenStore,
                                )
                            }
                        }
                    }
                    // The footer exists only when entries are shown. Loading-more takes precedence
                    // over showing retry, and retry asks the controller to load the next page.
                    item {
                        Spacer(Modifier.height(4.dp))
                        if (feed.loadingMore) {
                            RealDiscoveryLoadingMore()
                        } else if (feed.loadMoreError != null) {
                            RealDiscoveryLoadMoreRetry(controller::loadMore)
                        }
                    }
                }
            }
        }
    }
}
