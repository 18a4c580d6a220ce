package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ReviewStats
import kotlinx.coroutines.launch

suspend fun AppViewModel.implRefreshReviewBlock(listingId: String, sort: String = "latest", filter: String = "all") {
    if (localContentEnabled()) {
        val local = localData.reviewsFor(listingId)
        _listingReviews.value = local
        _reviewTotal.value = local.size.toLong()
        // Averaging an empty list gives NaN, so no reviews yields 0.0; ratings 5 and 4 give 4.5.
        val avg = local.map { it.rating }.average().takeIf { !it.isNaN() } ?: 0.0
        _reviewStats.value = ReviewStats(
            totalCount = local.size.toLong(),
            avgRating = avg,
            count5 = local.count { it.rating == 5 }.toLong(),
            count4 = local.count { it.rating == 4 }.toLong(),
            count3 = local.count { it.rating == 3 }.toLong(),
            count2 = local.count { it.rating == 2 }.toLong(),
            count1 = local.count { it.rating == 1 }.toLong()
        )
        _reviewReplies.value = emptyMap()
        _myReview.value = null
        return
    }
    val rt = runtime ?: return
    // On failure the previous stats are kept.
    _reviewStats.value = runCatching { rt.api.reviewStats(listingId) }.getOrElse { _reviewStats.value }
    // If listing fails, the previous records, total and replies are kept.
    val p = runCatching { rt.api.listReviews(listingId, sort, filter) }.getOrNull()
    if (p != null) {
        _listingReviews.value = p.records
        _reviewTotal.value = p.total.toLong()
        _reviewReplies.value = emptyMap()
    }
    // Unlike stats, a failed lookup clears my review to null.
    _myReview.value = runCatching { rt.api.myReview(listingId) }.getOrNull()
}

fun AppViewModel.implSubmitReview(listingId: String, rating: Int, content: String, reviewId: String? = null, onDone: (Boolean) -> Unit = {}) {
    val rt = runtime ?: return onDone(false)
    if (!rt.isOnline()) return onDone(false)
    viewModelScope.launch {
        val ok = runCatching {
            // A non-blank reviewId edits that review instead of creating one.
            if (!reviewId.isNullOrBlank()) rt.api.updateReview(reviewId, rating, content) else rt.api.submitReview(listingId, rating, content)
        }.isSuccess
        // The refresh finishes before onDone runs, so the callback sees updated review data.
        if (ok) refreshReviewBlock(listingId)
        onDone(ok)
    }
}
