package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import com.obrivex.android.platform.AppReviewReply
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.ListingToggleResult
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException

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
            // A review is a work comment, so a reply is a work comment under it.
            r.api.submitBullet(
                _listingReviews.value.first { it.id == reviewId }.listingId,
                content,
                reviewId,
            ).asReviewReply(reviewId)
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
        val ok = runCatching { r.api.deleteBullet(_listingReviews.value.first { it.id == reviewId }.listingId, replyId) }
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

/** A review's replies: the work comments under it (a review is a work comment), oldest first. */
internal suspend fun AppViewModel.reviewReplies(api: PlatformApi, reviewId: String): List<AppReviewReply> {
    val listingId = _listingReviews.value.firstOrNull { it.id == reviewId }?.listingId ?: return emptyList()
    val all = mutableListOf<BulletComment>()
    var page = 1
    while (true) {
        val records = api.listBullets(listingId, page, 100, WorkCommentOrder.LATEST).records
        all += records
        if (records.size < 100) break
        page++
    }
    return all
        .filter { it.parentCommentId == reviewId }.reversed().map { it.asReviewReply(reviewId) }
}

/** A work comment under a review, as the review's reply. */
internal fun BulletComment.asReviewReply(reviewId: String) = AppReviewReply(
    id = id, reviewId = reviewId, userId = userId, username = username, nickname = nickname, avatarUrl = avatarUrl,
    replyToUserId = "", replyToUsername = "", replyToNickname = replyToNickname, replyToReplyId = "", content = content,
    mineEditable = mineDeletable, isAuthor = isAuthor, likeCount = likeCount, likedByMe = likedByMe == true, createdAt = createdAt,
)

// Toggles a like or favorite choice: applies the change locally or sends it to the platform,
// then hands the outcome to the reaction queue.
/** A reaction's follow-up read is current while the account that toggled is still signed in. */
internal fun toggleWorkReactionCurrent(version: Long, rt: AppRuntime): Boolean = version == rt.authStore.accountVersion

internal fun AppViewModel.toggleWorkReaction(
    id: String,
    kind: WorkReactionKind,
    onResult: (Boolean, Boolean) -> Unit,
    desired: Boolean? = null
) {
    val like = kind == WorkReactionKind.Like
    if (localContentEnabled()) {
        // A work with no stored entry counts as neither liked nor favorited; the pair is (like,
        // favorite).
        val current = _listingActions.value[id] ?: (false to false)
        val curr = if (like) current.first else current.second
        val next = desired ?: !curr
        // Nothing changes when the choice already has the wanted value, but the caller still gets
        // success.
        if (next == curr) { onResult(true, next); return }
        _listingActions.value = _listingActions.value + (id to
            (if (like) next to current.second else current.first to next))
        // Only the toggled count moves, by +1 when turned on and -1 when turned off; the other
        // count gets 0.
        applyLocalToggleCounts(
            id,
            likeDelta = if (like) if (next) 1 else -1 else 0,
            favoriteDelta = if (!like) if (next) 1 else -1 else 0
        )
        onResult(true, next)
        return
    }
    val rt = runtime ?: run { onResult(false, false); return }
    if (!rt.isOnline()) { onResult(false, false); return }
    // The account version is captured before any request, so every later step can tell if the
    // account changed meanwhile.
    val version = rt.authStore.accountVersion
    fun currentAccount() = version == rt.authStore.accountVersion
    // The version is part of the key, so a request still running for an earlier account does not
    // block the new one.
    val requestKey = version to "${if (like) "toggleLike" else "toggleFavorite"}:$id"
    val reactionKey = WorkReactionKey(id, kind)
    // A request for the same account and work is already running and the queue holds nothing pending for it.
    if (requestKey in workActionRequests && reactionKey !in workReactions.pending.value) return
    val actions = _listingActions.value[id]
    val detailedListing = _listingDetail.value?.listing?.takeIf { it.id == id }
    // The first list holding the work supplies the count: detail, then feed, author apps, profile
    // works, search results.
    val listing = (detailedListing
        ?: _feed.value.firstOrNull { it.id == id }
        ?: _authorApps.value.firstOrNull { it.id == id }
        ?: _profileWorks.value.firstOrNull { it.id == id }
        ?: _searchResults.value.firstOrNull { it.id == id })
        ?.let(this::knownWorkMetrics)
    val confirmed = ConfirmedWorkReaction(
        selected = (if (like) actions?.first else actions?.second)
            ?: workReactions.confirmedChoices.value[reactionKey],
        count = listing?.let { if (like) it.likes else it.favorites }
            ?: workMetricUpdates.reactionCount(id, like)
    )
    // The confirmed state already matches the requested one.
    if (desired != null && reactionKey !in workReactions.pending.value && confirmed.selected == desired) {
        onResult(true, desired)
        return
    }
    workReactions.toggle(
        key = reactionKey,
        initial = confirmed,
        current = { currentAccount() },
        started = {
            workActionRequests += requestKey
            workActionRevision[id] = (workActionRevision[id] ?: 0L) + 1L
        },
        finished = {
            workActionRequests -= requestKey
            if (currentAccount()) workActionRevision[id] = (workActionRevision[id] ?: 0L) + 1L
        },
        read = {
            if (!currentAccount()) throw CancellationException("账号已切换")
            val loaded = rt.api.myActions(id)
            if (!currentAccount()) throw CancellationException("账号已切换")
            if (id !in _listingActions.value) {
                // The loaded choice is stored only when no entry exists, so a newer local value is
                // not overwritten.
                _listingActions.value += id to loaded
            }
            val detail = runCatching { rt.api.listingSnapshot(id) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            ConfirmedWorkReaction(
                selected = if (like) loaded.first else loaded.second,
                count = detail?.let { if (like) it.likes else it.favorites } ?: -1L
            )
        },
        write = { next ->
            if (!currentAccount()) throw CancellationException("账号已切换")
            val result = if (like) rt.api.toggleLike(id, next) else rt.api.toggleFavorite(id, next)
            ConfirmedWorkReaction(
                selected = result.enabled,
                count = (if (like) result.likes else result.favorites) ?: -1L
            )
        },
        confirm = { receipt ->
            if (currentAccount()) {
                workActionRevision[id] = (workActionRevision[id] ?: 0L) + 1L
                val currentActions = _listingActions.value[id]
                receipt.selected?.let { selected ->
                    if (currentActions != null) {
                        // The choice is written back only for works that already have an entry.
                        _listingActions.value = _listingActions.value + (id to
                            (if (like) selected to currentActions.second else currentActions.first to selected))
                    }
                }
                // A count of -1 marks an unknown value, so negative counts become null; a null
                // choice is passed as not enabled.
                applyToggleCounts(
                    id,
                    ListingToggleResult(
                        enabled = receipt.selected == true,
                        likes = if (like) receipt.count.takeIf { it >= 0 } else null,
                        favorites = if (!like) receipt.count.takeIf { it >= 0 } else null
                    )
                )
                // My likes or favourites are read again for the account that toggled.
                viewModelScope.launch {
                    ToggleWorkReactionCoroutine(like, this@toggleWorkReaction, rt, if (like) "likes" else "favorites", version)(this)
                }
            }
        },
        done = { success, selected -> onResult(success && currentAccount(), selected) },
        desired = desired
    )
}
