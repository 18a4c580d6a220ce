/*
 * Renders one pager page of the discovery feed: it picks the shelf from the page index, builds
 * that shelf's query from shared filter states and drives the shelf's controller with it. The list
 * reports each card's screen rectangle and the viewport, and the page intersects them to find the
 * visible cards. That visible set drives load-more checks, metric syncing for visible apps and the
 * choice of videos to autoplay. Scroll positions per shelf, the selected category, orientation and
 * time range live in caller-owned maps and states, so they are shared across pages. The controller
 * is activated on every query or activity change and deactivated when the page leaves composition
 * or its query changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.WorkBadgeRegistry

import kotlin.math.roundToInt

/**
 * One instance serves all pages: a pager calls invoke per page, and pageIndex picks the shelf, so
 * every per-page value is computed inside invoke rather than stored here.
 */
internal class DiscoverShelfPage(
    private val controllers: Map<RealDiscoveryShelf, DiscoveryFeedController>,
    private val pageVisible: Boolean,
    private val selectedShelf: RealDiscoveryShelf,
    private val playbackEnabled: Boolean,
    private val categoriesVisible: Boolean,
    private val vm: AppViewModel,
    private val selectedCategoryState: MutableState<Category?>,
    private val orientationState: MutableState<DiscoveryOrientation?>,
    private val timeRangeState: MutableState<DiscoveryTimeRange>,
    private val accountGenerationState: State<Long>,
    private val shelfListStates: MutableMap<RealDiscoveryShelf, Pair<DiscoveryQuery, LazyListState>>,
    private val foregroundState: State<Boolean>,
    private val metricRevisionState: State<Long>,
    private val categoriesState: State<List<Category>>,
    private val density: Density,
    private val safePadding: PaddingValues,
    private val layoutDirection: LayoutDirection,
    private val bottomInset: Dp,
    private val tabletLandscape: Boolean,
    private val adSession: DiscoveryAdSession,
    private val onMenu: () -> Unit,
    private val onSearch: () -> Unit,
    private val onOpenStore: (AppListing) -> Unit
) {
    @Composable
    operator fun invoke(pageScope: PagerScope, pageIndex: Int) {
        // Pager page order must match the declaration order of RealDiscoveryShelf.entries, and an
        // index outside that range throws.
        val shelf = RealDiscoveryShelf.entries[pageIndex]
        // getValue throws when the map has no controller for this shelf, so every shelf needs an
        // entry.
        val controller = controllers.getValue(shelf)
        val feed by controller.state.collectAsState()
        val pageFocusedApp = remember { mutableStateOf<Rect?>(null) }
        val selectedAppPage = shelf == RealDiscoveryShelf.Official
        val workSelectionRevision by WorkBadgeRegistry.selectionRevision.collectAsState()
        // The Official page ignores every filter, so filter changes leave its query, and therefore
        // its list state, unchanged. Elsewhere, shelves without a time filter always use All, and
        // the selection revision counts only on Selected, so badge selection changes re-key only
        // that shelf.
        val pageQuery = if (selectedAppPage) {
            DiscoveryQuery(RealDiscoveryShelf.Official)
        } else {
            DiscoveryQuery(
                shelf = shelf,
                category = selectedCategoryState.value,
                orientation = orientationState.value,
                timeRange = if (shelf.hasTimeFilter) timeRangeState.value else DiscoveryTimeRange.All,
                selectionRevision = workSelectionRevision.takeIf { shelf == RealDiscoveryShelf.Selected } ?: 0L
            )
        }
        val accountGeneration = accountGenerationState.value
        // Recomputed when the query or the account generation changes, but the cached entry is
        // matched by query alone, so after an account change with the same query the stored scroll
        // state is returned again.
        val listState = remember(pageQuery, accountGeneration) {
            // Reuse the shelf's list state while it still belongs to the same query.
            shelfListStates[shelf]
                ?.takeIf { it.first == pageQuery }
                ?.second
                ?: LazyListState().also { shelfListStates[shelf] = pageQuery to it }
        }
        // A new filter scroll state per query or account means the filter row starts fully
        // expanded again after any filter change.
        val filterScroll =
            remember(pageQuery, accountGeneration) { DiscoveryFilterScrollState() }
        // Collapses the filter row before the list itself scrolls; the Official page has no filter
        // row, so the list receives the whole scroll.
        val filterScrollConnection = remember(filterScroll, selectedAppPage) {
            DiscoverFilterScrollConnection(selectedAppPage, filterScroll)
        }
        // Maps work id to its last reported rectangle. It is recreated per query so rectangles
        // from a previous query's cards never count as visible.
        val registeredFocusRects = remember(pageQuery) { mutableStateMapOf<String, Rect>() }
        // A null rectangle removes the entry, so a card that stops reporting drops out of every
        // visible set derived below.
        val registerFocusCandidate = remember(registeredFocusRects) {
            { workId: String, rect: Rect? ->
                if (rect == null) registeredFocusRects.remove(workId) else registeredFocusRects[workId] = rect
                Unit
            }
        }
        // The page counts as active only while it is visible in the pager, the app is in the
        // foreground and the local playback flag is on.
        val activeShelf = pageVisible && foregroundState.value && LocalVideoPlaybackEnabled.current
        // setActive runs before refresh so the controller has the current query and activity
        // before a refresh is requested.
        LaunchedEffect(controller, pageQuery, activeShelf) {
            controller.setActive(pageQuery, activeShelf)
            controller.refresh()
        }
        // Until the feed reports this page's query, show it as loading.
        val pageFeed = feed.takeIf { it.query == pageQuery }
            ?: DiscoveryFeedState(query = pageQuery, loading = true)
        val metricRevision = metricRevisionState.value
        val categories = categoriesState.value
        // Keyed also on the metric revision and the category list, so entries are re-derived when
        // known metrics or categories change even if the feed entries did not.
        val renderedEntries = remember(
            pageFeed.entries,
            metricRevision,
            categories
        ) {
            pageFeed.entries.map { entry ->
                entry.copy(
                    app = vm.knownWorkMetrics(entry.app).withDiscoveryCategory(categoriesState.value)
                )
            }
        }
        // Repeats the effect's two calls so the list's retry action uses the same query and
        // activity.
        val retry = remember(controller, pageQuery, activeShelf) {
            {
                controller.setActive(pageQuery, activeShelf)
                controller.refresh()
            }
        }
        // Viewport reduced by the safe-area paddings and the bottom inset.
        val visibleBounds = pageFocusedApp.value?.let { rect ->
            Rect(
                rect.left + with(density) { safePadding.calculateLeftPadding(layoutDirection).toPx() },
                rect.top,
                rect.right - with(density) { safePadding.calculateRightPadding(layoutDirection).toPx() },
                rect.bottom - with(density) { maxOf(bottomInset, safePadding.calculateBottomPadding()).toPx() }
            )
        }
        val playbackActive = shelf == selectedShelf && playbackEnabled && activeShelf && !categoriesVisible &&
            LocalVideoPlaybackEnabled.current
        // Maps each entry key to its app id, used to turn visible rectangles into app ids.
        val urlByWorkId = remember(renderedEntries) {
            renderedEntries.associate { it.key to it.app.id }
        }
        // Keeps indices of entries whose rectangle has positive area and overlaps the reduced
        // viewport. For example, if entries 3, 4 and 5 overlap, the result is [3, 4, 5].
        // Structural equality stops readers from recomposing when an equal list is recomputed.
        val visibleIndices = remember(registeredFocusRects, renderedEntries, visibleBounds) {
            derivedStateOf(structuralEqualityPolicy()) {
                if (visibleBounds == null) {
                    emptyList()
                } else {
                    renderedEntries.mapIndexedNotNull { index, entry ->
                        registeredFocusRects[entry.key]
                            ?.takeIf { it.width > 0f && it.height > 0f && it.overlaps(visibleBounds) }
                            ?.let { index }
                    }
                }
            }
        }
        val continuationIndices = visibleIndices.value
        val page = pageFeed.page
        val cycle = pageFeed.cycle
        val returnedCount = pageFeed.entries.size
        val loading = pageFeed.loading
        val loadingMore = pageFeed.loadingMore
        val loadError = pageFeed.error
        val loadMoreError = pageFeed.loadMoreError
        // Page, cycle, count, loading flags and errors are keys so the near-end check reruns after
        // each load finishes or fails, not only when the visible indices change.
        LaunchedEffect(
            controller,
            pageQuery,
            activeShelf,
            selectedShelf,
            categoriesVisible,
            continuationIndices,
            page,
            cycle,
            returnedCount,
            loading,
            loadingMore,
            loadError,
            loadMoreError
        ) {
            // Only the selected, active shelf reports its visible rows to the feed.
            if (shelf == selectedShelf && activeShelf && !categoriesVisible) {
                // The largest visible index is passed, or -1 when nothing is visible; in the
                // example above that is 5.
                controller.loadMoreIfNearEnd(pageQuery, visibleIndices.value.maxOrNull() ?: -1)
            }
        }
        // Unlike visibleIndices, this also requires the viewport itself to have positive area, and
        // it yields app ids rather than positions.
        val visibleAppIds = remember(registeredFocusRects, urlByWorkId, visibleBounds) {
            derivedStateOf(structuralEqualityPolicy()) {
                if (visibleBounds != null && visibleBounds.width > 0f && visibleBounds.height > 0f) {
                    urlByWorkId.mapNotNull { (workId, appId) ->
                        registeredFocusRects[workId]
                            ?.takeIf { it.width > 0f && it.height > 0f && it.overlaps(visibleBounds) }
                            ?.let { appId }
                    }
                } else {
                    emptyList()
                }
            }
        }
        // The key combines query, visible app ids and account generation. The condition is the
        // same selected, active, categories-hidden test used for load-more. The block syncs
        // metrics for the visible app ids.
        LiveStateSync(
            Triple(pageQuery, visibleAppIds.value, accountGeneration),
            shelf == selectedShelf && activeShelf && !categoriesVisible
        ) {
            vm.syncVisibleWorkMetrics(visibleAppIds.value)
        }
        // Only entries with a non-blank video URL are autoplay candidates, and the LinkedHashSet
        // keeps them in feed order.
        val videoWorkIds = remember(renderedEntries) {
            renderedEntries
                .filter { discoveryVideoUrl(it.app).isNotBlank() }
                .mapTo(LinkedHashSet()) { it.key }
        }
        // Candidates are limited to video cards that currently have a registered rectangle. The
        // choice also depends on the viewport and on playbackActive.
        val autoplayWorkIds = remember(registeredFocusRects, videoWorkIds, visibleBounds, playbackActive) {
            derivedStateOf(structuralEqualityPolicy()) {
                selectDiscoveryAutoplayWorkIds(
                    videoWorkIds.mapNotNull { workId ->
                        registeredFocusRects[workId]?.let { rect -> DiscoveryAutoplayCard(workId, rect, true) }
                    },
                    visibleBounds,
                    playbackActive
                )
            }
        }
        // Retained player ids start empty for each query.
        var retainedPlayerIds by remember(pageQuery) { mutableStateOf(emptySet<String>()) }
        // Combines the current autoplay choice with the previously retained ids, so the result can
        // depend on the prior composition's set.
        val retainedPlayers = remember(autoplayWorkIds.value, retainedPlayerIds, playbackActive) {
            retainDiscoveryVideoPlayers(autoplayWorkIds.value, retainedPlayerIds, playbackActive)
        }
        // The result is written back after the composition succeeds, so the next retain call sees
        // it without changing state during the composition that read it.
        SideEffect {
            retainedPlayerIds = retainedPlayers
        }
        // Because pageQuery is a key, onDispose deactivates the old query when the query changes,
        // as well as when the page leaves composition.
        DisposableEffect(controller, pageQuery) {
            onDispose {
                controller.setActive(pageQuery, false)
            }
        }
        Column(Modifier.fillMaxSize()) {
            // The filter row is measured with minHeight 0 and reports its full height to
            // filterScroll. It then takes up its height minus the collapsed amount and is shifted
            // up by that amount, with clipping hiding the overflow.
            if (!selectedAppPage) Column(
                Modifier
                    .clipToBounds()
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints.copy(minHeight = 0))
                        filterScroll.height = placeable.height.toFloat()
                        // For example, with a height of 120px and collapsed 45.6, the value rounds
                        // to 46, the row occupies 74px and its content is placed at y = -46.
                        // Clamping keeps the occupied height between 0 and the full height.
                        val collapsed = filterScroll.collapsed.roundToInt().coerceIn(0, placeable.height)
                        layout(placeable.width, placeable.height - collapsed) {
                            placeable.placeRelative(0, -collapsed)
                        }
                    }
            ) {
                Spacer(Modifier.height(4.dp))
                // Selecting the current orientation again clears it to null. The time range
                // control gets null on shelves without a time filter.
                RealDiscoveryOrientationButtons(
                    current = orientationState.value,
                    onSelect = { orientationState.value = if (orientationState.value == it) null else it },
                    timeRange = if (shelf.hasTimeFilter) timeRangeState.value else null,
                    onTimeRange = { timeRangeState.value = it }
                )
                Spacer(Modifier.height(8.dp))
            }
            // Keying on the account generation discards and rebuilds the list subtree, including
            // any transition state, when the account changes.
            key(accountGenerationState.value) {
                // Content is keyed by query, so a query change animates to a new snapshot, with
                // the direction taken from comparing the old and new queries.
                AppPageTransition(
                    DiscoveryListMotionSnapshot(
                        pageQuery,
                        pageFeed,
                        renderedEntries,
                        listState,
                        autoplayWorkIds.value,
                        retainedPlayers,
                        registerFocusCandidate
                    ),
                    Modifier.weight(1f).fillMaxWidth(),
                    isForward = { old, new -> discoveryMotionForward(old.query, new.query) },
                    contentKey = { it.query }
                ) { snapshot ->
                    DiscoveryFeedList(
                        snapshot = snapshot,
                        query = pageQuery,
                        active = activeShelf,
                        nestedScrollConnection = filterScrollConnection,
                        bottomInset = bottomInset,
                        onRetry = retry,
                        tabletLandscape = tabletLandscape,
                        adSession = adSession,
                        categoriesVisible = categoriesVisible,
                        onOpenStore = onOpenStore,
                        controller = controller,
                        onViewportChanged = { pageFocusedApp.value = it },
                        onMenu = onMenu,
                        onSearch = onSearch,
                    )
                }
            }
        }
    }
}
