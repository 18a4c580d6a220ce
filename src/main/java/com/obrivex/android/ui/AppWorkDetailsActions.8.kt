package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ListingToggleResult

fun AppViewModel.implUpdateListingCommentCount(listingId: String, count: Long) {
    workMetricUpdates.comments(listingId, count)
    // Only the cached views get the count clamped at zero, so a count of -3 shows as 0. The metric
    // update above still receives the raw value.
    val safeCount = count.coerceAtLeast(0L)
    // A bullet page is updated only if it is already cached. No entry is created for other
    // listings.
    _bulletPages.value[listingId]?.let { current ->
        _bulletPages.value = _bulletPages.value + (listingId to current.copy(publicTotal = safeCount))
    }
    fun AppListing.withCommentCount() = copy(commentCount = safeCount)
    // Every item whose id matches is rewritten, so a listing that appears twice in a list gets
    // both copies updated.
    _feed.value = _feed.value.map { item -> if (item.id == listingId) item.withCommentCount() else item }
    _profileWorks.value = _profileWorks.value.map { item -> if (item.id == listingId) item.withCommentCount() else item }
    _searchResults.value = _searchResults.value.map { item -> if (item.id == listingId) item.withCommentCount() else item }
    _authorApps.value = _authorApps.value.map { item -> if (item.id == listingId) item.withCommentCount() else item }
    _listingDetail.value = _listingDetail.value?.let { detail ->
        if (detail.listing.id == listingId) detail.copy(listing = detail.listing.withCommentCount()) else detail
    }
}

fun AppViewModel.implApplyToggleCounts(
    listingId: String,
    result: ListingToggleResult
) {
    workMetricUpdates.interaction(listingId, result)
    syncWorkActionCounts(listingId, result.likes, result.favorites)
    // A null count in the result keeps the listing's current value instead of clearing it.
    fun AppListing.withCounts() = copy(
        likes = result.likes ?: likes,
        favorites = result.favorites ?: favorites
    )
    _feed.value = _feed.value.map { item -> if (item.id == listingId) item.withCounts() else item }
    _profileWorks.value = _profileWorks.value.map { item -> if (item.id == listingId) item.withCounts() else item }
    _searchResults.value = _searchResults.value.map { item -> if (item.id == listingId) item.withCounts() else item }
    _authorApps.value = _authorApps.value.map { item -> if (item.id == listingId) item.withCounts() else item }
    _listingDetail.value = _listingDetail.value?.let { detail ->
        if (detail.listing.id == listingId) detail.copy(listing = detail.listing.withCounts()) else detail
    }
}

fun AppViewModel.implApplyLocalToggleCounts(
    listingId: String,
    likeDelta: Int,
    favoriteDelta: Int
) {
    // Counts are shifted by the deltas and never drop below zero.
    fun AppListing.withLocalCounts() = copy(
        likes = (likes + likeDelta).coerceAtLeast(0L),
        favorites = (favorites + favoriteDelta).coerceAtLeast(0L)
    )
    // This local shift reaches the feed, profile works and open detail, but not search results or
    // author apps.
    _feed.value = _feed.value.map { item -> if (item.id == listingId) item.withLocalCounts() else item }
    _profileWorks.value = _profileWorks.value.map { item -> if (item.id == listingId) item.withLocalCounts() else item }
    _listingDetail.value = _listingDetail.value?.let { detail ->
        if (detail.listing.id == listingId) detail.copy(listing = detail.listing.withLocalCounts()) else detail
    }
}
