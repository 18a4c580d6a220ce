package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Review reply actions of the work details: submits a reply, toggles a reply's like and
// deletes a reply, then updates the view model's reply and listing state to match the
// server's answer.
fun AppViewModel.implSubmitReviewReply(
    reviewId: String,
    content: String,
    replyToReplyId: String? = null,
    replyToUserId: String? = null,
    onDone: (Boolean) -> Unit = {},
) {
    // Every path calls onDone exactly once; with no runtime or while offline it reports false
    // without contacting the server.
    val r = runtime ?: run { onDone(false); return }
    if (!r.isOnline()) {
        onDone(false)
        return
    }
    viewModelScope.launch {
        runCatching {
            r.api.submitReviewReply(
                reviewId,
                content,
                replyToReplyId,
                replyToUserId,
            )
        }
            .onSuccess { newReply ->
                // Append to the in-memory list for this review.
                val current = _reviewReplies.value[reviewId] ?: emptyList()
                // If this review's replies were never loaded, the entry becomes a list holding
                // only the new reply.
                _reviewReplies.value = _reviewReplies.value + (reviewId to (current + newReply))
                // Bump replyCount on the parent review in the listing.
                _listingReviews.value = _listingReviews.value.map { r ->
                    if (r.id == reviewId) r.copy(replyCount = r.replyCount + 1) else r
                }
                onDone(true)
            }
            .onFailure { onDone(false) }
    }
}

fun AppViewModel.implToggleReplyLike(
    reviewId: String,
    replyId: String,
    onDone: (Boolean) -> Unit = {},
) {
    val r = runtime ?: run { onDone(false); return }
    if (!r.isOnline()) {
        onDone(false)
        return
    }
    viewModelScope.launch {
        runCatching { r.api.toggleReplyLike(reviewId, replyId) }
            .onSuccess { isLiked ->
                // Patch the in-memory reply list so the like state updates without a refetch.
                val current = _reviewReplies.value[reviewId] ?: emptyList()
                val updated = current.map { rep ->
                    if (rep.id == replyId) {
                        // The delta follows the like state the server returns, not the old local
                        // flag; the count is floored at zero, so unliking a reply shown with 0
                        // likes leaves 0.
                        val delta = if (isLiked) 1L else -1L
                        rep.copy(
                            likedByMe = isLiked,
                            likeCount = (rep.likeCount + delta).coerceAtLeast(0),
                        )
                    } else {
                        rep
                    }
                }
                _reviewReplies.value = _reviewReplies.value + (reviewId to updated)
                onDone(true)
            }
            .onFailure { onDone(false) }
    }
}

fun AppViewModel.implDeleteReviewReply(
    reviewId: String,
    replyId: String,
    onDone: (Boolean) -> Unit = {},
) {
    val r = runtime ?: run { onDone(false); return }
    if (!r.isOnline()) {
        onDone(false)
        return
    }
    viewModelScope.launch {
        // A thrown error and a false answer are handled alike: local state changes only when the
        // server confirms the delete, and onDone gets that same result.
        val ok = runCatching { r.api.deleteReviewReply(reviewId, replyId) }
            .getOrDefault(false)
        if (ok) {
            // Remove from the in-memory list for this review.
            val current = _reviewReplies.value[reviewId] ?: emptyList()
            _reviewReplies.value = _reviewReplies.value + (reviewId to current.filter { it.id != replyId })
            // Decrement replyCount on the parent review in the listing.
            _listingReviews.value = _listingReviews.value.map { r ->
                if (r.id == reviewId) r.copy(replyCount = (r.replyCount - 1).coerceAtLeast(0)) else r
            }
        }
        onDone(ok)
    }
}
