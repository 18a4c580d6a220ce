/*
 * Checks whether the feed pager has settled near the end of the loaded items and, if so, requests
 * the next page of whichever feed is showing. The selected and following feeds page by raising
 * caller-owned loading flags and page counters. The default feed calls the view model directly.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.AppListing

fun syncFeedPaging(
    visibleFeed: List<AppListing>,
    feedPages: List<RecommendationFeedPage>,
    pagerState: PagerState,
    showingSelected: Boolean,
    showingFollowing: Boolean,
    vm: AppViewModel,
    selectedLoading: MutableState<Boolean>,
    selectedHasMore: MutableState<Boolean>,
    selectedError: MutableState<String?>,
    selectedPage: MutableIntState,
    followingLoading : MutableState<Boolean>,
    followingHasMore : MutableState<Boolean>,
    followingError : MutableState<String?> ,
    followingPage: MutableIntState
){
    if (visibleFeed.isEmpty()) return
    val settled = feedPages.getOrNull(pagerState.settledPage)
    // A settled index with no matching page gives -1, which gets past the threshold only when
    // visibleFeed has a single item. Example: with 10 items, workIndex 8 triggers loading because
    // 8 < 8 is false.
    val loadedWorkIndex = settled?.workIndex ?: -1
    // Request more items once the settled page is within the last two entries.
    if (loadedWorkIndex < visibleFeed.size - 2) return
    if (showingSelected) {
        // Loading is set before the counter is bumped, so repeated calls add no further increments
        // until the flag is cleared. An error or an exhausted feed stops paging entirely.
        if (selectedLoading.value || !selectedHasMore.value || selectedError.value != null) return
        selectedLoading.value = true
        selectedPage.intValue += 1
    } else if (!showingFollowing) {
        // No local guard here, so every qualifying call reaches loadMoreFeed.
        vm.loadMoreFeed()
    } else {
        if (followingLoading.value || !followingHasMore.value || followingError.value != null) return
        followingLoading.value = true
        followingPage.intValue += 1
    }

}
