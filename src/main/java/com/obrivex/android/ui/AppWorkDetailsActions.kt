/*
 * Drives the app work details screen: loading a listing and the viewer's own actions on it,
 * recording views, handling reviews and their replies, and loading, posting and deleting bullet
 * comments. Most operations have a local preview path, chosen by localContentEnabled(), that works
 * on localData and the state flows directly. They also have a remote path that calls runtime.api
 * inside viewModelScope. Remote results are applied only if authStore.accountVersion is unchanged
 * since the request began. Bullet loads are also gated by a per-listing bulletLoadSerial, which
 * posts and deletes bump so that older loads are superseded. Count changes are copied into each
 * cached list that holds the listing, so the feed, profile, search and detail views agree.
 */
package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ReviewStats
import com.obrivex.android.platform.ContentReportReason
import com.obrivex.android.platform.ContentReportRequest
import com.obrivex.android.platform.ContentReportTargetType
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.nowEpochMillis
import kotlin.random.Random
import com.obrivex.android.platform.isSameCommunityUser
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ListingToggleResult

/**
 * Review state is cleared before the detail request so that reviews of a previously open listing
 * never show under the new one. The request is keyed by the current account version, or 0 without
 * a runtime, and the viewer's actions are loaded alongside it.
 */
internal fun AppViewModel.implLoadListingDetail(listingId: String) {
    resetListingReviewState()
    listingDetailRequests.load(listingId, runtime?.authStore?.accountVersion ?: 0L)
    loadMyActions(listingId)
}

/**
 * Records a view of a community post and writes the returned count into the selected post and into
 * every post list containing it. Nothing happens in local preview or without a runtime. If the
 * coroutine was cancelled, ensureActive throws. If the account changed during the call, the result
 * is dropped, so a count fetched for one account never lands in another's state.
 */
internal suspend fun AppViewModel.implRecordCommunityView(postId: String) {
    if (localContentEnabled()) return
    val bs = runtime ?: return
    val requestVersion = bs.authStore.accountVersion
    val views = bs.api.recordCommunityView(postId)
    coroutineContext.ensureActive()
    if (requestVersion != bs.authStore.accountVersion) return
    communityMetricUpdates.view(postId, views)
    _communitySelectedPost.value = _communitySelectedPost.value?.let { if (it.id == postId) it.copy(viewCount = views) else it }
    _communityPosts.value = _communityPosts.value.map { if (it.id == postId) it.copy(viewCount = views) else it }
    _profilePosts.value = _profilePosts.value.map { if (it.id == postId) it.copy(viewCount = views) else it }
    _myLikedPosts.value = _myLikedPosts.value.map { if (it.id == postId) it.copy(viewCount = views) else it }
    _myFavoritePosts.value = _myFavoritePosts.value.map { if (it.id == postId) it.copy(viewCount = views) else it }
}

/**
 * Same flow as implRecordCommunityView, but for a listing. The returned count goes to
 * workMetricUpdates and to the cached action counts. It is also copied into the feed, profile
 * works, search results and author apps, and into the open detail when that detail shows this
 * listing.
 */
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
    _listingDetail.value = _listingDetail.value?.let { detail -> detail.copy(listing = if (detail.listing.id == listingId) detail.listing.copy(views = views) else detail.listing) }
}

/**
 * Reverse of implLoadListingDetail: pending detail requests are dropped first, then the review
 * block is emptied.
 */
internal fun AppViewModel.implClearListingDetail() {
    listingDetailRequests.clear()
    resetListingReviewState()
}

/**
 * Empty review block: no reviews, a zero total and zero stats, no own review and no loaded
 * replies.
 */
internal fun AppViewModel.implResetListingReviewState() {
    _listingReviews.value = emptyList()
    _reviewStats.value = ReviewStats(0, 0.0)
    _reviewTotal.value = 0
    _myReview.value = null
    _reviewReplies.value = emptyMap()
}

/**
 * In local preview, a listing with no entry gets a pair of false flags, and an existing entry is
 * kept. The remote path captures the account version now and launches the refresh.
 */
internal fun AppViewModel.implLoadMyActions(listingId: String, refresh: Boolean = true) {
    if (localContentEnabled()) {
        if (!_listingActions.value.containsKey(listingId)) {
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

/**
 * Fetches the viewer's actions for a listing into _listingActions. It skips work that is
 * redundant, duplicated or likely to be stale. It does nothing for a blank id, without a runtime,
 * or when the runtime is offline.
 */
internal suspend fun AppViewModel.implRefreshMyActions(listingId: String, refresh: Boolean = true) {
    val runtime = runtime ?: return
    if (listingId.isBlank() || !runtime.isOnline()) return
    val accountVersion = runtime.authStore.accountVersion
    val key = accountVersion to listingId
    // With refresh false, an already cached entry is enough and no request is made.
    if (!refresh && _listingActions.value.containsKey(listingId)) return
    // Skipped while workActionRequests holds an entry for this account whose key ends in
    // ":listingId", so a read does not race that request. The same check is repeated before
    // storing the result.
    if (workActionRequests.any { it.first == accountVersion && it.second.endsWith(":$listingId") }) return
    // workActionLoads allows only one read per (account version, listing) pair. add returns false
    // when such a read is already running, and the finally block removes the key even when the
    // call throws.
    if (!workActionLoads.add(key)) return
    // The revision is captured so that a write during the read invalidates the result. The read
    // serial is bumped so that only the newest read may store. Example: reads start with serials 1
    // and 2; if read 1 returns last, its serial no longer matches and it is dropped.
    val requestGeneration = workActionRevision[listingId] ?: 0L
    val readSerial = (workActionReadSerial[listingId] ?: 0L) + 1L
    workActionReadSerial[listingId] = readSerial
    try {
        val response = runtime.api.myActions(listingId)
        currentCoroutineContext().ensureActive()
        // Drop the response if the account, the read serial or the revision changed while loading.
        if (accountVersion == runtime.authStore.accountVersion &&
            readSerial == workActionReadSerial[listingId] &&
            requestGeneration == (workActionRevision[listingId] ?: 0L) &&
            workActionRequests.none { it.first == accountVersion && it.second.endsWith(":$listingId") }
        ) {
            _listingActions.value = _listingActions.value + (listingId to response)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops. Any other exception is
        // swallowed and leaves the cached actions unchanged.
        throw error
    } catch (_: Exception) {
    } finally {
        workActionLoads.remove(key)
    }
}

internal fun AppViewModel.implLoadReviews(
    listingId: String,
    sort: String = "latest",
    filter: String = "all"
) {
    // Local preview builds the stats from the review list itself. average() of an empty list is
    // NaN, which is mapped to 0.0. Example: ratings 5, 4 and 4 give totalCount 3, avgRating about
    // 4.33, count5 1 and count4 2.
    if (localContentEnabled()) {
        val reviews = localData.reviewsFor(listingId)
        _listingReviews.value = reviews
        _reviewTotal.value = reviews.size.toLong()
        _reviewStats.value = ReviewStats(
            totalCount = reviews.size.toLong(),
            avgRating = reviews.map { it.rating }.average().let { if (it.isNaN()) 0.0 else it },
            count5 = reviews.count { it.rating == 5 }.toLong(),
            count4 = reviews.count { it.rating == 4 }.toLong(),
            count3 = reviews.count { it.rating == 3 }.toLong(),
            count2 = reviews.count { it.rating == 2 }.toLong(),
            count1 = reviews.count { it.rating == 1 }.toLong()
        )
        _reviewReplies.value = emptyMap()
        return
    }
    val runtime = runtime ?: return
    // Remote path: only the records and total are replaced and the replies cleared, and stats are
    // left as they are. Any failure is ignored and the current state stays.
    viewModelScope.launch {
        runCatching { runtime.api.listReviews(listingId = listingId, sort = sort, filter = filter) }
            .onSuccess {
                _listingReviews.value = it.records
                _reviewTotal.value = it.total
                _reviewReplies.value = emptyMap()
            }
    }
}

/**
 * Reloads stats, reviews and the viewer's own review one after another, and each step fails on its
 * own. A failed list keeps the old reviews, while a failed myReview sets it to null. The local
 * path matches implLoadReviews and also clears the own review.
 */
suspend fun AppViewModel.implRefreshReviewBlock(listingId: String, sort: String = "latest", filter: String = "all") {
    if (localContentEnabled()) {
        val local = localData.reviewsFor(listingId)
        _listingReviews.value = local
        _reviewTotal.value = local.size.toLong()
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
    val p = runCatching { rt.api.listReviews(listingId, sort, filter) }.getOrNull()
    if (p != null) {
        _listingReviews.value = p.records
        _reviewTotal.value = p.total
        _reviewReplies.value = emptyMap()
    }
    _myReview.value = runCatching { rt.api.myReview(listingId) }.getOrNull()
}

/**
 * A non-blank reviewId edits that review; otherwise a new review is submitted. With no runtime, or
 * when offline, onDone(false) is called at once without launching.
 */
fun AppViewModel.implSubmitReview(listingId: String, rating: Int, content: String, reviewId: String? = null, onDone: (Boolean) -> Unit = {}) {
    val rt = runtime ?: return onDone(false)
    if (!rt.isOnline()) return onDone(false)
    viewModelScope.launch {
        val ok = runCatching {
            if (!reviewId.isNullOrBlank()) rt.api.updateReview(reviewId, rating, content) else rt.api.submitReview(listingId, rating, content)
        }.onFailure { showToast(it.connectionFailureMessage("评论提交失败")) }.isSuccess
        if (ok) refreshReviewBlock(listingId)
        onDone(ok)
    }
}

// Review actions for the app work details screen: removing a review, toggling a review's like,
// reporting a review, and loading a review's replies.
fun AppViewModel.implDeleteReview(listingId: String, reviewId: String, onDone: (Boolean) -> Unit = {}) {
    // Both guards report false synchronously, so the caller always gets an answer even when
    // nothing is launched.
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
        // A review is a work comment, so it is deleted as one. Any exception counts as failure;
        // the review block is refreshed only on success.
        val ok = runCatching { rt.api.deleteBullet(listingId, reviewId) }.getOrDefault(false)
        if (ok) {
            refreshReviewBlock(listingId)
        }
        onDone(ok)
    }
}

/**
 * Flips the like on one loaded review, sending the opposite of its current likedByMe through
 * communityRequest.
 */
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
        // The review must be in the loaded list. If it is not, the coroutine ends without calling
        // onDone.
        val target = _listingReviews.value.firstOrNull { it.id == reviewId } ?: return@launch
        val likedByMe = target.likedByMe
        val result = runCatching {
            // Yields (liked, likeCount) from the community backend
            communityRequest(true) { api -> api.toggleReviewLike(reviewId, !likedByMe) }.let { liked -> liked to (target.likeCount + if (liked == likedByMe) 0L else if (liked) 1L else -1L).coerceAtLeast(0L) }
        }
        // Only the matching review is replaced. onDone gets true on success and false on any
        // exception.
        result.onSuccess { resp ->
            _listingReviews.value = _listingReviews.value.map {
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
        // A review is a work comment; the typed reason goes as the detail of an "other" report.
        val ok = runCatching { rt.api.submitContentReport(ContentReportRequest(newContentReportRequestKey(), ContentReportTargetType.WORK_COMMENT, reviewId, ContentReportReason.OTHER, reason)); true }.getOrDefault(false)
        onDone(ok)
    }
}

/**
 * Replies are cached per review id. Without force, any existing entry prevents a reload, even an
 * empty one.
 */
fun AppViewModel.implLoadReviewReplies(reviewId: String, force: Boolean = false) {
    val rt = runtime ?: return
    if (!force && _reviewReplies.value.containsKey(reviewId)) return
    viewModelScope.launch {
        // A failed load is stored as an empty list, so it also counts as loaded until a forced
        // reload.
        val list = runCatching { reviewReplies(rt.api, reviewId) }.getOrDefault(emptyList())
        _reviewReplies.value = _reviewReplies.value + (reviewId to list)
    }
}

// Helpers that report a reply and load or refresh the bullet comments shown for a listing.

fun AppViewModel.implReportReply(reviewId: String, replyId: String, reason: String, onDone: (Boolean) -> Unit = {}) {
    // Without a runtime, or when offline, onDone(false) is called at once. Otherwise onDone gets
    // the server's boolean answer, or false on an exception.
    val runtimeRef = runtime ?: return onDone(false)
    if (!runtimeRef.isOnline()) return onDone(false)
    viewModelScope.launch {
        onDone(runCatching { runtimeRef.api.reportReply(reviewId, replyId, reason) }.getOrDefault(false))
    }
}

fun AppViewModel.implLoadBullets(listingId: String, force: Boolean = false, append: Boolean = false) {
    if (listingId.isBlank()) return
    if (localContentEnabled()) {
        // Local preview loads the listing's comments once unless forced, and sets the listing's
        // comment count to their number.
        if (!force && _bullets.value.containsKey(listingId)) return
        val comments = localData.bulletCommentsFor(listingId, knownListing(listingId))
        _bullets.value = _bullets.value + (listingId to comments)
        updateListingCommentCount(listingId, comments.size.toLong())
        return
    }
    val runtimeRef = runtime ?: return
    // Unless forced, a load already running for this listing blocks a new one.
    if (!force && _bulletsLoading.value.contains(listingId)) return
    val currentPage = _bulletPages.value[listingId]
    // Appending needs a cached page that reports a next page; otherwise there is nothing to fetch.
    if (append && (currentPage == null || !currentPage.hasNextCommentPage())) return
    // A plain, non-forced load reuses comments that are already cached.
    if (!force && !append && _bullets.value.containsKey(listingId)) return
    val accountVersion = runtimeRef.authStore.accountVersion
    // Each load bumps the listing's serial, and posts and deletes bump it too. An older load then
    // fails current() and discards its result. Example: load A takes serial 3 and a forced load B
    // takes 4; when A returns, only B may write.
    val requestGeneration = (bulletLoadSerial[listingId] ?: 0L) + 1L
    bulletLoadSerial[listingId] = requestGeneration
    // The listing is marked as loading and any earlier error is cleared before launching.
    _bulletsLoading.value = _bulletsLoading.value + listingId
    _bulletErrors.value = _bulletErrors.value - listingId
    // A result only applies while the account and the load request are still the latest ones.
    fun current() = accountVersion == runtimeRef.authStore.accountVersion &&
        bulletLoadSerial[listingId] == requestGeneration
    viewModelScope.launch {
        try {
            // Appending asks for the page after the last loaded one; otherwise it asks for page 1,
            // in the listing's comment order.
            val page = readBulletPage {
                runtimeRef.api.listBullets(
                    listingId,
                    if (append && currentPage != null) currentPage.page + 1 else 1,
                    order = commentOrder(listingId)
                )
            }
            if (current()) {
                val existing = _bullets.value[listingId]
                // Append adds the new records after the existing ones, and MIXED order merges them
                // with the existing list through stableVisibleComments. Any other order replaces
                // the list with the page. distinctBy keeps the first record of each id, so a
                // comment returned on two pages appears once.
                val merged = when {
                    append -> (existing ?: emptyList()) + page.records
                    commentOrder(listingId) == WorkCommentOrder.MIXED -> stableVisibleComments(existing ?: emptyList(), page.records)
                    else -> page.records
                }.distinctBy { it.id }
                _bullets.value = _bullets.value + (listingId to merged)
                _bulletPages.value = _bulletPages.value + (listingId to page)
                // The page's publicTotal becomes the comment count shown in every list holding the
                // listing.
                updateListingCommentCount(listingId, page.publicTotal)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (current()) {
                // The exception message is stored, or a fallback text when it has none.
                _bulletErrors.value = _bulletErrors.value + (listingId to (error.message ?: "评论加载失败"))
            }
        } finally {
            // Only the current load clears the loading flag. Once the serial has changed, the
            // newer operation owns the flag.
            if (current()) _bulletsLoading.value = _bulletsLoading.value - listingId
        }
    }
}

// Submits a bullet comment. The local preview path adds the comment straight to the list;
// the remote path sends it and then refreshes the listing's bullet state.
fun AppViewModel.implSubmitBullet(
    listingId: String,
    content: String,
    parentCommentId: String?,
    onDone: (Boolean, String?) -> Unit,
    images: List<String>,
    mentionIds: List<String>,
) {
    if (localContentEnabled()) {
        // Local preview refuses mentions. Text is trimmed, empty text is allowed only with images,
        // and the length is measured by workCommentLength against WORK_COMMENT_LIMIT.
        if (mentionIds.isNotEmpty()) return onDone(false, "本地预览不能发送 @ 提醒")
        val value = content.trim()
        if (value.isEmpty() && images.isEmpty()) return onDone(false, "评论不能为空")
        if (workCommentLength(value) > WORK_COMMENT_LIMIT) return onDone(false, "评论最多 500 字")
        // Comments come from state, or from localData if none are loaded. An unknown parent id
        // yields a top-level comment with empty parent fields.
        val current = _bullets.value[listingId] ?: localData.bulletCommentsFor(listingId, knownListing(listingId))
        val parent = parentCommentId?.let { parentId -> current.firstOrNull { comment -> comment.id == parentId } }
        val user = _profile.value ?: localData.profile
        // The id is "local-" followed by the current epoch millis and a random number from 1000 to
        // 9998, since nextInt excludes its upper bound.
        val comment = BulletComment(
            id = "local-${nowEpochMillis()}-${Random.nextInt(1_000, 9_999)}",
            listingId = listingId,
            userId = user.id,
            username = user.username,
            nickname = user.nickname,
            avatarUrl = user.avatarUrl,
            content = value,
            mineDeletable = true,
            isAuthor = false,
            createdAt = "刚刚",
            likedByMe = false,
            parentCommentId = parent?.id ?: "",
            replyToNickname = parent?.nickname ?: "",
        )
        // The new comment goes first, and the listing's count becomes the new list size.
        val updated = listOf(comment) + current
        _bullets.value = _bullets.value + (listingId to updated)
        updateListingCommentCount(listingId, updated.size.toLong())
        return onDone(true, null)
    }
    // Remote posting needs a runtime and an online session, and repeats the empty and length
    // checks before anything is sent.
    val surface = runtime ?: return onDone(false, "尚未准备好")
    if (!surface.isOnline()) return onDone(false, "请先登录后再评论")
    val value = content.trim()
    if (value.isEmpty() && images.isEmpty()) return onDone(false, "评论不能为空")
    if (workCommentLength(value) > WORK_COMMENT_LIMIT) return onDone(false, "评论最多 500 字")
    val version = surface.authStore.accountVersion
    viewModelScope.launch {
        runCatching { surface.api.submitBullet(listingId, value, parentCommentId, images, mentionIds) }
            .onSuccess { comment ->
                if (version != surface.authStore.accountVersion) return@launch
                // Bumping the serial makes any load in flight fail current(). Its finally block
                // will then not clear the loading flag, so the flag is cleared here.
                bulletLoadSerial[listingId] = (bulletLoadSerial[listingId] ?: 0L) + 1L
                _bulletsLoading.value = _bulletsLoading.value - listingId
                // A comment that is not PUBLISHED is put at the top, filled with the viewer's
                // profile details, and the caller gets a pending-review message. There is no
                // refresh and no count change.
                if (comment.moderationStatus != "PUBLISHED") {
                    val user = _profile.value
                    val pending = comment.copy(
                        username = user?.username ?: "",
                        nickname = user?.nickname ?: "",
                        avatarUrl = user?.avatarUrl ?: "",
                        mineDeletable = true,
                        isAuthor = false,
                        createdAt = "刚刚",
                    )
                    _bullets.value = _bullets.value + (listingId to listOf(pending) + _bullets.value[listingId].orEmpty())
                    return@onSuccess onDone(true, "评论已提交审核，通过后将公开展示")
                }
                // Serial after this submit's own bump; a later change means another load took over.
                val loadVersion = bulletLoadSerial[listingId]
                // listBullets is called without a page to pick up the server's list and
                // publicTotal. A failure leaves refreshed null instead of failing the post.
                val refreshed = runCatching {
                    readBulletPage { surface.api.listBullets(listingId, order = commentOrder(listingId)) }
                }.getOrNull()
                if (version != surface.authStore.accountVersion) return@launch
                // If another load, post or delete bumped the serial meanwhile, the post still
                // counts as done and its list is left to that newer operation.
                if (bulletLoadSerial[listingId] != loadVersion) return@onSuccess onDone(true, null)
                refreshed?.let { page -> _bulletPages.value = _bulletPages.value + (listingId to page) }
                // Without a refreshed page, the returned comment is placed in front of the cached
                // list.
                var records = refreshed?.records ?: listOf(comment) + _bullets.value[listingId].orEmpty()
                if (commentOrder(listingId) == WorkCommentOrder.MIXED) {
                    records = stableVisibleComments(_bullets.value[listingId].orEmpty(), records)
                }
                _bullets.value = _bullets.value + (listingId to records)
                refreshed?.let { page -> updateListingCommentCount(listingId, page.publicTotal) }
                // A failed refresh keeps the post but stores a note in _bulletErrors and passes
                // the same note to onDone.
                if (refreshed == null) {
                    _bulletErrors.value = _bulletErrors.value + (listingId to "评论已发布，数量尚未同步，请刷新确认")
                }
                onDone(true, if (refreshed == null) "评论已发布，数量尚未同步，请刷新确认" else null)
            }
            .onFailure {
                // A failure is reported only if the account is unchanged.
                if (version == surface.authStore.accountVersion) onDone(false, it.message ?: "发送失败")
            }
    }
}

fun AppViewModel.implDeleteBullet(listingId: String, bulletId: String, onDone: (Boolean) -> Unit) {
    // Deletion is allowed only for a loaded comment whose author matches the current user: the
    // profile id in local preview, the auth user id otherwise. Anything else shows a toast and
    // fails.
    val comment = _bullets.value[listingId].orEmpty().firstOrNull { it.id == bulletId }
    val currentUserId = if (localContentEnabled()) {
        _profile.value?.id
    } else {
        runtime?.authStore?.currentAuth()?.userId
    }
    if (comment == null || !isSameCommunityUser(currentUserId, comment.userId)) {
        showToast("只能删除自己发布的评论")
        onDone(false)
        return
    }
    if (localContentEnabled()) {
        // Local preview removes the comment and sets the count to the remaining size.
        val remaining = _bullets.value[listingId].orEmpty().filterNot { it.id == bulletId }
        _bullets.value = _bullets.value + (listingId to remaining)
        updateListingCommentCount(listingId, remaining.size.toLong())
        onDone(true)
        return
    }
    val runtime = runtime ?: run {
        onDone(false)
        return
    }
    if (!runtime.isOnline()) {
        onDone(false)
        return
    }
    val accountVersion = runtime.authStore.accountVersion
    viewModelScope.launch {
        // A thrown exception counts as not deleted.
        val deleted = runCatching { runtime.api.deleteBullet(listingId, bulletId) }.getOrDefault(false)
        if (accountVersion != runtime.authStore.accountVersion) return@launch
        if (!deleted) {
            onDone(false)
            return@launch
        }

        // Bumping the serial invalidates any page load already in flight for this listing.
        bulletLoadSerial[listingId] = (bulletLoadSerial[listingId] ?: 0L) + 1L
        val serial = bulletLoadSerial[listingId]
        _bulletsLoading.value = _bulletsLoading.value - listingId
        // The page currently shown is reloaded, or page 1 when no page is cached.
        val refreshedPage = runCatching {
            readBulletPage {
                runtime.api.listBullets(
                    listingId,
                    _bulletPages.value[listingId]?.page ?: 1,
                    order = commentOrder(listingId),
                )
            }
        }.getOrNull()
        if (accountVersion != runtime.authStore.accountVersion) return@launch
        // A newer operation has taken over the listing. The deletion still stands, so onDone gets
        // true.
        if (serial != bulletLoadSerial[listingId]) {
            onDone(true)
            return@launch
        }

        refreshedPage?.let { page ->
            _bulletPages.value = _bulletPages.value + (listingId to page)
        }
        // Without a refreshed page, the deleted id is filtered out of the cached list. filterNot
        // applies only to that fallback, not to the refreshed records.
        val refreshedRecords = refreshedPage?.records ?: _bullets.value[listingId].orEmpty()
            .filterNot { it.id == bulletId }
        val visibleRecords = if (commentOrder(listingId) == WorkCommentOrder.MIXED) {
            stableVisibleComments(_bullets.value[listingId].orEmpty(), refreshedRecords)
        } else {
            refreshedRecords
        }
        _bullets.value = _bullets.value + (listingId to visibleRecords)
        refreshedPage?.let { page ->
            updateListingCommentCount(listingId, page.publicTotal)
        }
        // The note is stored, but onDone still gets true because the server accepted the deletion.
        if (refreshedPage == null) {
            _bulletErrors.value = _bulletErrors.value + (
                listingId to "评论已删除，数量尚未同步，请刷新确认"
            )
        }
        onDone(true)
    }
}

/**
 * Returns a callback that launches a share record each time it is invoked. The runtime and the
 * account version are captured when the recorder is made and passed along on every call. Without a
 * runtime the callback does nothing.
 */
fun AppViewModel.implWorkShareRecorder(listingId: String): () -> Unit {
    val runtime = runtime ?: return {}
    val accountVersion = runtime.authStore.accountVersion
    return {
        viewModelScope.launch {
            recordWorkShareAndRefresh(accountVersion, runtime, listingId, this@implWorkShareRecorder)
        }
    }
}

/**
 * A like is sent to voteWork as a vote of kind "GOLD".
 */
fun AppViewModel.implToggleLike(listingId: String, onResult: (Boolean, Boolean) -> Unit = { _, _ -> }) =
    voteWork(listingId, "GOLD", onResult = onResult)

/**
 * Favorites go through toggleWorkReaction rather than voteWork.
 */
fun AppViewModel.implToggleFavorite(listingId: String, onResult: (Boolean, Boolean) -> Unit = { _, _ -> }) =
    toggleWorkReaction(listingId, WorkReactionKind.Favorite, onResult)

fun AppViewModel.likeWork(id: String, onResult: (Boolean, Boolean) -> Unit) = voteWork(id, "GOLD", false, onResult)

/**
 * workMetricUpdates receives the raw count, and the stored copies are clamped at zero; example: a
 * count of -2 is stored as 0. A cached page's publicTotal is updated only when a page for the
 * listing already exists.
 */
fun AppViewModel.implUpdateListingCommentCount(listingId: String, count: Long) {
    workMetricUpdates.comments(listingId, count)
    val safeCount = count.coerceAtLeast(0L)
    _bulletPages.value[listingId]?.let { current ->
        _bulletPages.value = _bulletPages.value + (listingId to current.copy(publicTotal = safeCount))
    }
    fun AppListing.withCommentCount() = copy(commentCount = safeCount)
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
    // A null likes or favorites in the result keeps the listing's current value, so a result that
    // carries one count leaves the other untouched.
    workMetricUpdates.interaction(listingId, result)
    syncWorkActionCounts(listingId, result.likes, result.favorites)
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

/**
 * Shifts counts by the deltas in the feed, profile works and open detail only. It does not touch
 * search results, author apps, workMetricUpdates or the cached action counts. Example: likes 0
 * with likeDelta -1 stays 0.
 */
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
    _feed.value = _feed.value.map { item -> if (item.id == listingId) item.withLocalCounts() else item }
    _profileWorks.value = _profileWorks.value.map { item -> if (item.id == listingId) item.withLocalCounts() else item }
    _listingDetail.value = _listingDetail.value?.let { detail ->
        if (detail.listing.id == listingId) detail.copy(listing = detail.listing.withLocalCounts()) else detail
    }
}
