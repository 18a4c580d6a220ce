package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Review actions for the app work details screen: removing a review, toggling a review's like,
// reporting a review, and loading a review's replies.
fun AppViewModel.implDeleteReview(listingId: String, reviewId: String, onDone: (Boolean) -> Unit = {}) {
    val rt = runtime
    if (rt == null) {
        onDone(false)
        return
    }
    if (!rt.isOnline()) {
        onDone(false)
        return
    }
    viewModelScope.launch {
        // Any exception counts as failure; the review block is refreshed only on success.
        val ok = runCatching { rt.api.deleteReview(reviewId) }.getOrDefault(false)
        if (ok) {
            refreshReviewBlock(listingId)
        }
        onDone(ok)
    }
}

fun AppViewModel.implToggleReviewLike(reviewId: String, onDone: (Boolean) -> Unit = {}) {
    val rt = runtime
    if (rt == null) {
        onDone(false)
        return
    }
    if (!rt.isOnline()) {
        onDone(false)
        return
    }
    viewModelScope.launch {
        // A review not in the loaded list sends no request.
        val target = _listingReviews.value.firstOrNull { it.id == reviewId } ?: return@launch
        val likedByMe = target.likedByMe
        val result = runCatching {
            // Yields (liked, likeCount) from the community backend
            communityRequest(true) { api -> api.toggleReviewLike(reviewId, !likedByMe) }.let { liked -> liked to (target.likeCount + if (liked == likedByMe) 0L else if (liked) 1L else -1L).coerceAtLeast(0L) }
        }
        result.onSuccess { resp ->
            _listingReviews.value = _listingReviews.value.map {
                // Server values replace the local entry rather than flipping it, so the count
                // matches the backend.
                if (it.id == reviewId) it.copy(likeCount = resp.second, likedByMe = resp.first) else it
            }
            onDone(true)
        }
        result.onFailure {
            onDone(false)
        }
    }
}

fun AppViewModel.implReportReview(reviewId: String, reason: String, onDone: (Boolean) -> Unit = {}) {
    val rt = runtime
    if (rt == null) {
        onDone(false)
        return
    }
    if (!rt.isOnline()) {
        onDone(false)
        return
    }
    viewModelScope.launch {
        val ok = runCatching { rt.api.reportReview(reviewId, reason) }.getOrDefault(false)
        onDone(ok)
    }
}

fun AppViewModel.implLoadReviewReplies(reviewId: String, force: Boolean = false) {
    val rt = runtime ?: return
    // Replies are cached per review id; force bypasses the cache.
    if (!force && _reviewReplies.value.containsKey(reviewId)) return
    viewModelScope.launch {
        // A failed fetch stores an empty list, so later non-forced loads skip this review until
        // force is true.
        val list = runCatching { rt.api.listReviewReplies(reviewId) }.getOrDefault(emptyList())
        _reviewReplies.value = _reviewReplies.value + (reviewId to list)
    }
}
