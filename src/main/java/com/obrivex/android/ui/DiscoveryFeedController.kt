/*
 * Drives a paged discovery feed: one controller publishes a single feed state, starts loads
 * through an injected suspend loader, and drops late results by comparing a generation counter
 * captured at launch. setActive switches the query, restoring cached state except on the selected
 * shelf, and starts a 60-second refresh loop on the official shelf. refresh and loadMore share one
 * request path that picks the page, cycle and seed, then merges deduplicated entries. Top-level
 * helpers align a listing's category, skip source pages whose items are all filtered out, and turn
 * official pick slots into a page.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.DiscoveryContractException
import com.obrivex.android.platform.nowEpochMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.OfficialPickSlot
import com.obrivex.android.platform.ProfilePage
import kotlin.coroutines.coroutineContext

// Loads discovery shelves page by page and keeps a small per-query state cache.
internal class DiscoveryFeedController(
    private val scope: CoroutineScope,
    private val requestTimeoutMillis: Long = 15_000,
    private val load: suspend (DiscoveryQuery, Int) -> DiscoveryPage,
) {
    /**
     * Written directly only when setActive swaps queries; every other write goes through publish,
     * which also records the state in the cache.
     */
    private val mutableState = MutableStateFlow(DiscoveryFeedState())
    val state: StateFlow<DiscoveryFeedState> = mutableState.asStateFlow()
    private var active = false
    /**
     * Bumped by each request and by cancelPending. A launched load publishes only if the counter
     * still equals the value it captured, so results from a replaced query or request are dropped.
     */
    private var generation = 0L
    private var job: Job? = null
    private var pollJob: Job? = null
    private val cache = linkedMapOf<DiscoveryQuery, DiscoveryFeedState>()

    fun setActive(query: DiscoveryQuery, active: Boolean) {
        // Returns early when neither query nor activity changes, so repeated calls neither cancel
        // an in-flight load nor restart polling.
        if (this.mutableState.value.query == query && this.active == active) return

        pollJob?.cancel()
        pollJob = null
        // Runs before the query changes, so the cleared loading flags are cached under the old
        // query.
        cancelPending()
        this.active = active
        mutableState.value =
            // The selected shelf is never restored from cache, so it reloads on every entry.
            if (query.shelf == RealDiscoveryShelf.Selected) DiscoveryFeedState(query = query)
                else cache[query] ?: DiscoveryFeedState(query = query)
        // Only the official shelf refreshes on every activation, even when cached. Other shelves
        // load only if the restored state was never loaded.
        if (active && (!mutableState.value.loaded || query.shelf == RealDiscoveryShelf.Official)) {
            refresh()
        }
        if (active && query.shelf == RealDiscoveryShelf.Official) {
            // Each tick goes through request, which returns while a load is running or the
            // controller is inactive, so a slow load skips a tick instead of stacking.
            pollJob = scope.launch {
                while (isActive) {
                    delay(OFFICIAL_POLL_MILLIS)
                    refresh()
                }
            }
        }
    }

    fun refresh() = request(append = false)

    fun loadMore() {
        val current = mutableState.value
        // An empty list has nothing to page from, and cycleEmpty stops new cycles once the source
        // returned nothing at all.
        if (current.query?.shelf != RealDiscoveryShelf.Official && current.entries.isNotEmpty() && !current.cycleEmpty) {
            request(append = true)
        }
    }

    fun loadMoreIfNearEnd(query: DiscoveryQuery, lastVisibleWork: Int) {
        val current = mutableState.value
        if (current.query == query && current.loaded && current.entries.isNotEmpty() &&
            current.error == null && current.loadMoreError == null &&
            lastVisibleWork >= 0 && lastVisibleWork >= current.entries.size - 3) {
            loadMore()
        }
    }

    fun close() {
        active = false
        pollJob?.cancel()
        pollJob = null
        cancelPending()
    }

    private fun publish(state: DiscoveryFeedState) {
        mutableState.value = state
        val query = state.query
        if (query != null) {
            cache.remove(query)
            cache[query] = state
            // Removing before reinserting moves the query to the end of the linked map, so the
            // first key is the least recently published. The cache holds at most 16 queries.
            if (cache.size > 16) cache.remove(cache.keys.first())
        }
    }

    private fun cancelPending() {
        generation += 1
        job?.cancel()
        job = null
        // Clearing the flags matters because request refuses to start while loading or loadingMore
        // is set. A cancelled load would otherwise block every later request.
        publish(mutableState.value.copy(loading = false, loadingMore = false))
    }

    private fun request(append: Boolean) {
        if (!active) return
        val state = mutableState.value
        val query = state.query ?: return
        // At most one load runs at a time. Overlapping calls are dropped, not queued.
        if (state.loading || state.loadingMore) return
        generation += 1
        val currentGeneration = generation
        // A new cycle starts only when appending past the end of the list.
        val startsNewCycle = append && !state.hasMore
        // Example: appending at cycle 2 with hasMore false starts cycle 3 at page 1. A refresh
        // always resets to cycle 0 and page 1.
        val requestCycle = when {
            !append -> 0L
            startsNewCycle -> state.cycle + 1
            else -> state.cycle
        }
        val request =
            if (query.shelf == RealDiscoveryShelf.Selected) {
                // Keeps the current seed while paging within a cycle. A refresh or new cycle takes
                // the current time as a fresh seed.
                val selectionSeed = if (append && !startsNewCycle) state.selectionSeed else null
                query.copy(selectionSeed = selectionSeed ?: nowEpochMillis())
            } else query
        val requestPage = if (append && !startsNewCycle) state.page + 1 else 1
        // Errors are cleared before loading. The previous state is also captured here as the base
        // for merging and for failure handling.
        publish(state.copy(loading = !append, loadingMore = append, error = null, loadMoreError = null))

        job = scope.launch {
            try {
                val page = withTimeoutOrNull(requestTimeoutMillis) {
                    load(request, requestPage)
                } ?: throw DiscoveryRequestTimeout()
                ensureActive()
                // A newer request or cancelPending happened during the load, so this result is
                // discarded.
                if (generation != currentGeneration) return@launch
                // A new cycle starts with an empty visited set; otherwise every
                // revisited entry would be filtered out as already seen.
                val baseCycleKeys = if (append && !startsNewCycle) state.cycleKeys else emptySet()
                // Deduplication and the seen-set check use the raw keys, before any cycle prefix
                // is added.
                val incoming = page.entries.distinctBy { it.key }
                val fresh = incoming.filterNot { it.key in baseCycleKeys }
                // The first cycle keeps keys untouched; later cycles prefix them
                // with the cycle number.
                val keyed = fresh.map { entry ->
                    if (requestCycle == 0L) entry else entry.copy(key = "cycle-$requestCycle:${entry.key}")
                }
                val nextEntries = if (append) state.entries + keyed else keyed
                // The loader may report a later page than requested when it skipped filtered
                // pages, so the next append continues after that page.
                val nextPage = page.lastPage ?: requestPage
                // The official shelf never pages further.
                val nextHasMore =
                    query.shelf != RealDiscoveryShelf.Official && page.hasMore
                val nextSeed = request.selectionSeed
                // Stores unprefixed keys, matching the raw keys compared against in later appends
                // of this cycle.
                val nextCycleKeys = baseCycleKeys + fresh.map { it.key }
                // Empty only when nothing more exists and this cycle brought nothing new.
                val nextCycleEmpty = !page.hasMore && baseCycleKeys.isEmpty() && fresh.isEmpty()
                publish(DiscoveryFeedState(query = query, entries = nextEntries, loaded = true, page = nextPage,
                    hasMore = nextHasMore, cycle = requestCycle, selectionSeed = nextSeed,
                    cycleKeys = nextCycleKeys, cycleEmpty = nextCycleEmpty,
                    officialSlots = page.officialSlots))
            } catch (error: CancellationException) {
                // Clears the loading flags only if no newer request owns the state, then rethrows
                // so the coroutine ends as cancelled.
                if (generation == currentGeneration) publish(state.copy(loading = false, loadingMore = false))
                throw error
            } catch (error: Exception) {
                // If the job was cancelled while the failure surfaced, this throws instead of
                // publishing an error.
                ensureActive()
                if (generation != currentGeneration) return@launch
                // Only contract exceptions and timeouts supply their own message. Any other
                // exception falls back to a fixed text chosen by shelf.
                val message = (error as? DiscoveryContractException)?.message
                    ?: (error as? DiscoveryRequestTimeout)?.message
                // A failed first load of the selected shelf, or any official shelf failure,
                // replaces the state with an empty one carrying the error. Other failures keep the
                // entries, using loadMoreError for appends and error for refreshes.
                val failure = when {
                    query.shelf == RealDiscoveryShelf.Selected && !append ->
                        DiscoveryFeedState(
                            query = query,
                            error = message ?: "精选加载失败，请稍后重试",
                        )
                    query.shelf == RealDiscoveryShelf.Official ->
                        DiscoveryFeedState(
                            query = query,
                            error = "推荐加载失败，请稍后重试",
                        )
                    append -> state.copy(loadMoreError = message ?: "加载失败，点击重试")
                    else -> state.copy(error = message ?: "作品加载失败，请稍后重试")
                }
                publish(failure)
            }
        }
    }

    private companion object {
        const val OFFICIAL_POLL_MILLIS = 60_000L
    }
}

/**
 * True for four shelves only. Every other shelf reports false.
 */
internal val RealDiscoveryShelf.hasTimeFilter: Boolean
    get() = this == RealDiscoveryShelf.New ||
        this == RealDiscoveryShelf.Hot ||
        this == RealDiscoveryShelf.Downloadable ||
        this == RealDiscoveryShelf.OpenSource

internal fun AppListing.withDiscoveryCategory(categories: List<Category>): AppListing {
    // A non-blank code matches either the category code or its id, and a non-blank name matches
    // the category name. The first category in list order wins.
    val category = categories.firstOrNull {
        (categoryCode.isNotBlank() && (it.code == categoryCode || it.id == categoryCode)) ||
            (categoryName.isNotBlank() && it.name == categoryName)
    } ?: return this
    // Returns the same instance when nothing would change, avoiding a needless copy.
    if (categoryName == category.name && categoryCode == category.code) return this
    return copy(categoryName = category.name, categoryCode = category.code)
}

internal suspend fun loadFilteredDiscoveryPage(
    query: DiscoveryQuery,
    page: Int,
    load: suspend (Int) -> ProfilePage<AppListing>,
): DiscoveryPage {
    // Checks for cancellation before the first fetch. The loop repeats this check before every
    // further page.
    coroutineContext.ensureActive()
    var currentPage = page
    var loaded = load(currentPage)
    // Keep fetching until a page yields visible items or the source has no more pages.
    while (true) {
        val unique = loaded.items.distinctBy { it.id }
        // A null orientation lets every item through. Only the open-source and downloadable
        // shelves add their own item flag checks.
        val visible = unique.filter { item ->
            query.orientation?.matches(item) != false &&
                (query.shelf != RealDiscoveryShelf.OpenSource || item.openSource) &&
                (query.shelf != RealDiscoveryShelf.Downloadable || item.androidDownloadAvailable)
        }
        // Example: if requested page 3 filters down to nothing and page 4 has visible items, the
        // result carries page 4's items with lastPage 4.
        if (visible.isNotEmpty() || !loaded.hasMore) {
            return DiscoveryPage(
                entries = visible.map { DiscoveryEntry(it.id, it) },
                hasMore = loaded.hasMore,
                lastPage = currentPage,
            )
        }
        currentPage += 1
        coroutineContext.ensureActive()
        loaded = load(currentPage)
    }
}

internal fun officialPicksPage(slots: List<OfficialPickSlot>): DiscoveryPage {
    val entries = slots.mapNotNull { slot ->
        val app = slot.app ?: return@mapNotNull null
        // Keys come from the slot position. Slots without an app add no entry but still appear in
        // officialSlots.
        DiscoveryEntry(key = "official-${slot.position}", app = app)
    }
    return DiscoveryPage(entries = entries, officialSlots = slots)
}
