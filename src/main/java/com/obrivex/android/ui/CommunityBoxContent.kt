/*
 * Renders the community feed screen inside a BoxWithConstraints scope. The screen stacks a search
 * header, a destination switch with an optional work header, and a filter toolbar that is shown
 * only when no work is selected and can collapse. Below these, a lazy list shows a loading, error
 * or empty placeholder, or the paged posts. The class is built from Compose State holders and
 * callbacks, and reading those values inside invoke drives recomposition. The measured heights of
 * the header, toolbar and filters are fed back to size the placeholder items. A floating compose
 * button is drawn over the bottom edge when a long set of conditions all hold.
 */
package com.obrivex.android.ui

import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.UserProfile

import kotlin.comparisons.maxOf
import kotlin.ranges.coerceAtLeast
import kotlin.text.isBlank
import kotlin.text.take

/**
 * Keeps no state of its own between calls; remembered values live in the composition of invoke.
 * The MutableState parameters are written here, so the caller sees those changes, for example to
 * searchInput, composerVisible, workPickerVisible and enteredFromDirectory.
 */
internal class CommunityBoxContent(
    private val listState: LazyListState,
    private val bottomInset: Dp,
    private val visible: Boolean,
    private val motionActive: Boolean,
    private val backEnabled: Boolean,
    private val vm: AppViewModel,
    private val detailVisible: Boolean,
    private val workId: androidx.compose.runtime.State<String>,
    private val exchangeSection: androidx.compose.runtime.State<String>,
    private val selectedSort: androidx.compose.runtime.State<CommunitySort>,
    private val selectedCategory: androidx.compose.runtime.State<String>,
    private val appliedQuery: androidx.compose.runtime.State<String>,
    private val loading: androidx.compose.runtime.State<Boolean>,
    private val posts: androidx.compose.runtime.State<List<CommunityPostSummary>>,
    private val error: androidx.compose.runtime.State<String?>,
    private val authorFilter: androidx.compose.runtime.State<String>,
    private val searchInput: MutableState<String>,
    private val loggedIn: androidx.compose.runtime.State<Boolean>,
    private val composerVisible: MutableState<Boolean>,
    private val onRequestLogin: () -> Unit,
    private val displayedPosts: List<CommunityPostSummary>,
    private val onAuthorClick: (String) -> Unit,
    private val postType: androidx.compose.runtime.State<CommunityPostType>,
    private val likesBusy: androidx.compose.runtime.State<Set<String>>,
    private val loadingMore: androidx.compose.runtime.State<Boolean>,
    private val hasMore: androidx.compose.runtime.State<Boolean>,
    private val searchExpanded: MutableState<Boolean>,
    private val onOpenWork: (AppListing) -> Unit,
    private val enteredFromDirectory: MutableState<Boolean>,
    private val workPickerVisible: MutableState<Boolean>,
    private val categories: androidx.compose.runtime.State<List<CommunityCategory>>,
    private val feedActionTarget: MutableState<CommunityPostSummary?>,
    private val profile: androidx.compose.runtime.State<UserProfile?>,
    private val editingPostId: MutableState<String>,
) {
    // Called with the caller's BoxWithConstraintsScope so the layout can read the available
    // maxWidth and maxHeight and use align.
    @Composable
    operator fun invoke(boxContent: BoxWithConstraintsScope) {
        // Content width is capped at 840dp in a tablet-landscape window and at
        // TabletPortraitContentMaxWidth otherwise; the column is centered within that cap.
        val listContentMaxWidth = (
            if (isTabletLandscapeWindow(boxContent.maxWidth, boxContent.maxHeight)) {
                840.dp
            } else {
                TabletPortraitContentMaxWidth
            }
            )
        val density = LocalDensity.current
        // These heights are 0 until onSizeChanged reports the first measurement, so
        // measuredDownSpace is too large on the first frame and shrinks once the sizes arrive.
        var headerHeightPx by remember { mutableStateOf(0) }
        var toolbarHeightPx by remember { mutableStateOf(0) }
        var workEmptyHeightPx by remember { mutableStateOf(0) }
        // True exactly when no work is selected; it decides whether the filter block's height is
        // subtracted from the free space.
        val workDestinationEnabled = workId.value.isBlank()
        val workFilterKey = workId.value
        val sectionFilterKey = exchangeSection.value
        val sortFilterKey = selectedSort.value
        val categoryFilterKey = selectedCategory.value
        val queryFilterKey = appliedQuery.value
        // Keyed on every filter value, so a change of work, section, sort, category or applied
        // query recreates this state as expanded.
        var workToolbarExpanded by remember(
            workFilterKey,
            sectionFilterKey,
            sortFilterKey,
            categoryFilterKey,
            queryFilterKey,
        ) { mutableStateOf(true) }
        // The collapse/expand threshold, converted to pixels; at a density of 2.0 it is 24px.
        val workToolbarExpandOffset = with(density) { 12.dp.toPx() }
        // Rebuilt when a filter key, the list state or the threshold changes, so the handler
        // always writes the current workToolbarExpanded state.
        val workToolbarScrollConnection = remember(
            workFilterKey,
            sectionFilterKey,
            sortFilterKey,
            categoryFilterKey,
            queryFilterKey,
            listState,
            workToolbarExpandOffset,
        ) {
            // Collapses the filter toolbar when scrolling down and expands it again when scrolling up.
            object : NestedScrollConnection {
                /**
                 * Consumes nothing (it returns Offset.Zero), so the list still scrolls; the
                 * handler only watches each pre-scroll delta. With a 24px threshold, y = -30
                 * collapses the toolbar, y = +30 expands it, and y = -10 changes nothing unless
                 * the list is at its top, which forces it expanded.
                 */
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // Reads workId live rather than using the captured key, so no toggling happens
                    // while a work is selected.
                    if (workId.value.isBlank()) {
                        if (available.y < -workToolbarExpandOffset) {
                            workToolbarExpanded = false
                        } else if (available.y > workToolbarExpandOffset || !listState.canScrollBackward) {
                            workToolbarExpanded = true
                        }
                    }
                    return Offset.Zero
                }
            }
        }
        val safeContentPadding = WindowInsets.safeDrawing.asPaddingValues()
        // Free height for placeholder items: maxHeight minus the top safe-drawing padding,
        // bottomInset and the measured blocks, clamped at 0. Example: 800dp - 24dp - 80dp - 200dp
        // = 496dp.
        val measuredDownSpace = with(density) {
            (
                boxContent.maxHeight -
                    safeContentPadding.calculateTopPadding() -
                    bottomInset -
                    (headerHeightPx + toolbarHeightPx + if (workDestinationEnabled) workEmptyHeightPx else 0).toDp()
                ).coerceAtLeast(0.dp)
        }
        // align is only available on the BoxScope receiver, so the modifier is built with the
        // scope as its receiver.
        val colBoxModifier = with(boxContent) {
            Modifier.align(Alignment.TopCenter)
        }
        // widthIn comes before fillMaxWidth, so the column fills the width only up to the cap; the
        // TopCenter alignment centers it.
        val rowColModifier = colBoxModifier
            .widthIn(max = listContentMaxWidth)
            .fillMaxWidth()
            .fillMaxHeight()
            .statusBarsPadding()
        Column(
            modifier = rowColModifier,
        ) {
            Column {
                Box(
                    modifier = Modifier.onSizeChanged { size ->
                        headerHeightPx = size.height
                    },
                ) {
                    CommunityHeaderV2(
                        searchExpanded = searchExpanded.value,
                        searchQuery = searchInput.value,
                        appliedQuery = queryFilterKey,
                        searchAvailable = error.value == null || posts.value.isNotEmpty(),
                        onSearchExpandedChange = { expanded ->
                            searchExpanded.value = expanded
                            if (!expanded && appliedQuery.value.isNotEmpty()) {
                                searchInput.value = ""
                                vm.searchCommunity("")
                            }
                        },
                        onSearchChange = { searchInput.value = it.take(100) },
                        onSearchSubmit = { vm.searchCommunity(searchInput.value) },
                        onSearchClear = {
                            searchInput.value = ""
                            vm.searchCommunity("")
                        },
                        onSearchCancel = { vm.searchCommunity("") },
                    )
                }
            }
            Column {
                Column(
                    modifier = Modifier.onSizeChanged { size ->
                        toolbarHeightPx = size.height
                    },
                ) {
                    // Choosing the exchange clears the work selection by selecting an empty id and
                    // resets enteredFromDirectory; choosing works only opens the picker.
                    CommunityDestinationSwitch(
                        workSelected = workId.value.isNotBlank(),
                        onExchangeClick = {
                            enteredFromDirectory.value = false
                            vm.selectWorkCommunity("")
                        },
                        onWorksClick = {
                            workPickerVisible.value = true
                        },
                    )
                    if (workId.value.isNotBlank()) {
                        WorkCommunityHeader(
                            vm = vm,
                            workId = workId.value,
                            type = postType.value,
                            loggedIn = loggedIn.value,
                            onLogin = onRequestLogin,
                            onOpenWork = onOpenWork,
                        )
                    }
                }
            }
            // The filter block is composed only when no work is selected. workEmptyHeightPx keeps
            // its last value after removal, which is why measuredDownSpace also gates it on
            // workDestinationEnabled.
            if (workId.value.isBlank()) {
                Box(
                    modifier = Modifier.onSizeChanged { size ->
                        workEmptyHeightPx = size.height
                    },
                ) {
                    // Expands from and shrinks toward the top over 180ms, so the list below slides
                    // rather than jumps.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = workToolbarExpanded,
                        enter = expandVertically(
                            animationSpec = tween(durationMillis = 180),
                            expandFrom = Alignment.Top,
                        ),
                        exit = shrinkVertically(
                            animationSpec = tween(durationMillis = 180),
                            shrinkTowards = Alignment.Top,
                        ),
                    ) {
                        CommunityFiltersVisibility(
                            vm = vm,
                            loggedIn = loggedIn,
                            onRequestLogin = onRequestLogin,
                            exchangeSection = exchangeSection,
                            selectedSort = selectedSort,
                            selectedCategory = selectedCategory,
                            categories = categories,
                        )
                    }
                }
            }
            // weight(1f) gives the list whatever height remains in the column below the header,
            // switch and filters.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .nestedScroll(workToolbarScrollConnection),
                state = listState,
                contentPadding = PaddingValues(
                    bottom = (
                        bottomInset +
                            if (
                                posts.value.isNotEmpty() ||
                                !loading.value &&
                                error.value == null &&
                                workId.value.isBlank()
                            ) {
                                96.dp
                            } else {
                                0.dp
                            }
                        ),
                ),
            ) {
                // Branch order matters: an initial load beats an error, and an error beats the
                // empty state. Once any posts exist, the list and the load-more item are shown
                // even while loading or after an error.
                if (loading.value && posts.value.isEmpty()) {
                    item(key = "community_loading") { CommunityLoadingItem(measuredDownSpace) }
                } else if (error.value != null && posts.value.isEmpty()) {
                    item(key = "community_error") { CommunityUnavailableItem(vm, measuredDownSpace, error) }
                } else if (posts.value.isEmpty()) {
                    item(key = "community_empty") { CommunityEmptyItem(measuredDownSpace, searchInput, vm, loggedIn, composerVisible, onRequestLogin, workId, selectedCategory, appliedQuery, authorFilter) }
                } else {
                    // Emptiness is decided from posts.value, but rows come from displayedPosts.
                    // Post ids serve as keys, and Compose requires them to be unique within the
                    // list.
                    itemsIndexed(displayedPosts, key = { _, post -> post.id }) { index, _ -> ItemsIndexedContent(displayedPosts, vm, onAuthorClick, loggedIn, onRequestLogin, workId, postType, likesBusy, feedActionTarget).invoke(this, index) }
                    item(key = "community_more") { CommunityLoadMoreItem(vm, loadingMore, error, hasMore).invoke(this) }
                }
            }
        }
        // The compose button appears only when every one of these holds: the screen is visible and
        // in motion with back enabled, the user is logged in with a non-blank profile id, no
        // composer navigation page is open, and the detail view, work picker, composer and post
        // editing are all inactive.
        if (visible && motionActive && backEnabled && loggedIn.value && profile.value?.id?.isNotBlank() == true && vm.postComposerNavigation.page == null && !detailVisible && !workPickerVisible.value && !composerVisible.value && editingPostId.value.isBlank()) {
            val communityNavigationBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            // Bottom offset is the larger of bottomInset and the navigation-bar inset, plus 16dp.
            // With 80dp and 48dp, the padding is 96dp.
            val centralCommunityBuilderFullPad = maxOf(
                bottomInset,
                communityNavigationBottomPadding,
            )
            // Uses the same width cap as the list, so the button sits at the column's end edge;
            // horizontal safe-drawing insets keep it clear of cutouts.
            Box(
                modifier = with(boxContent) { Modifier.align(Alignment.BottomCenter) }
                    .widthIn(max = listContentMaxWidth)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                    .padding(
                        end = 18.dp,
                        bottom = centralCommunityBuilderFullPad + 16.dp,
                    ),
            ) {
                CommunityComposeButton(
                    onClick = { if (loggedIn.value) composerVisible.value = true else onRequestLogin() },
                    modifier = Modifier.align(Alignment.BottomEnd),
                )
            }
        }
    }
}
