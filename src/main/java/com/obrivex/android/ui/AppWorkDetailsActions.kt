package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ReviewStats
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal fun AppViewModel.implLoadListingDetail(listingId: String) {
    // Clear the previous listing's reviews first so they never show under the new listing.
    resetListingReviewState()
    // Without a runtime the request is tagged with account version 0.
    listingDetailRequests.load(listingId, runtime?.authStore?.accountVersion ?: 0L)
    loadMyActions(listingId)
}

internal suspend fun AppViewModel.implRecordCommunityView(postId: String) {
    if (localContentEnabled()) return
    val bs = runtime ?: return
    val requestVersion = bs.authStore.accountVersion
    val views = bs.api.recordCommunityView(postId)
    // Stop here if the coroutine was cancelled during the request, before any state is touched.
    coroutineContext.ensureActive()
    // Drop the count if the account changed while the request was in flight, so the previous
    // account's result never lands in the current state.
    if (requestVersion != bs.authStore.accountVersion) return
    communityMetricUpdates.view(postId, views)
    // Patch every cached copy of the post so all screens show the same view count.
    _communitySelectedPost.value = _communitySelectedPost.value?.let { if (it.id == postId) it.copy(viewCount = views) else it }
    _communityPosts.value = _communityPosts.value.map { if (it.id == postId) it.copy(viewCount = views) else it }
    _profilePosts.value = _profilePosts.value.map { if (it.id == postId) it.copy(viewCount = views) else it }
    _myLikedPosts.value = _myLikedPosts.value.map { if (it.id == postId) it.copy(viewCount = views) else it }
    _myFavoritePosts.value = _myFavoritePosts.value.map { if (it.id == postId) it.copy(viewCount = views) else it }
}

internal suspend fun AppViewModel.implRecordWorkView(listingId: String) {
    if (localContentEnabled()) return
    val bs = runtime ?: return
    val requestVersion = bs.authStore.accountVersion
    val views = bs.api.recordWorkView(listingId)
    coroutineContext.ensureActive()
    if (requestVersion != bs.authStore.accountVersion) return
    workMetricUpdates.view(listingId, views)
    syncWorkActionCounts(listingId, views = views)
    _feed.value = _feed.value.map { if (it.id == listingId) it.copy(views = views) else it }
    _profileWorks.value = _profileWorks.value.map { if (it.id == listingId) it.copy(views = views) else it }
    _searchResults.value = _searchResults.value.map { if (it.id == listingId) it.copy(views = views) else it }
    _authorApps.value = _authorApps.value.map { if (it.id == listingId) it.copy(views = views) else it }
    // Only patch the open detail when it shows this listing; another listing's detail stays as it
    // is.
    _listingDetail.value = _listingDetail.value?.let { detail -> detail.copy(listing = if (detail.listing.id == listingId) detail.listing.copy(views = views) else detail.listing) }
}

internal fun AppViewModel.implClearListingDetail() {
    listingDetailRequests.clear()
    resetListingReviewState()
}

internal fun AppViewModel.implResetListingReviewState() {
    _listingReviews.value = emptyList()
    _reviewStats.value = ReviewStats(0, 0.0)
    _reviewTotal.value = 0
    _myReview.value = null
    _reviewReplies.value = emptyMap()
}

internal fun AppViewModel.implLoadMyActions(listingId: String, refresh: Boolean = true) {
    if (localContentEnabled()) {
        if (!_listingActions.value.containsKey(listingId)) {
            // Seed a false/false pair only when no entry exists, so toggles already recorded for
            // this listing are kept.
            _listingActions.value = _listingActions.value + (listingId to (false to false))
        }
        return
    }
    val bs = runtime ?: return
    val requestVersion = bs.authStore.accountVersion
    viewModelScope.launch {
        // Skip the refresh if the account changed before the coroutine started.
        if (requestVersion == bs.authStore.accountVersion) implRefreshMyActions(listingId, refresh)
    }
}
