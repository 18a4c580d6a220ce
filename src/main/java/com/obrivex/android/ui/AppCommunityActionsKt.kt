/*
 * Adds community, search and author-follow actions to AppViewModel as extension functions. Most of
 * them either serve bundled local content at once or call `rt.api` inside `viewModelScope`. Before
 * launching, the remote paths capture a generation counter or `runtime.authStore.accountVersion`
 * and compare it again after each await, so results from superseded loads, other posts or a
 * changed account are dropped. The in-flight sets `communityInteractionInFlight` and
 * `authorFollowBusy` are keyed by account version and id, and they block duplicate mutations.
 * `authorFollowRevisions` lets a read skip writing follow state that a toggle changed while the
 * read ran. A published comment chains into `loadCommunityComments` and
 * `refreshCommunityPostSnapshot`, so both are reloaded from the platform.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.runtime.AppRuntime
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.nowEpochMillis
import kotlinx.coroutines.launch
import kotlin.random.Random
import com.obrivex.android.platform.CommunityAuthor
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.isSameCommunityUser
import java.util.concurrent.CancellationException
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.ProfilePage
import com.obrivex.android.platform.UserSocialProfile

/**
 * Runs the single-post fetch inside `model.readCommunityPost`, unlike
 * `fetchCommunityPostSnapshot`, which calls the API without that wrapper.
 */
private suspend fun openCommunityPost(model: AppViewModel, rt: AppRuntime, postId: String): CommunityPost =
    model.readCommunityPost {
        rt.api.communityPost(postId)
    }

/**
 * Always requests the first page (`cursor` null, 20 items) using the filter state currently held
 * in the model. `days` is sent only for HOT sort when the capabilities allow periods. For example,
 * HOT with periods and 7 days sends 7, and any other sort sends 0.
 */
internal suspend fun refreshCommunityPage(rt: AppRuntime, model: AppViewModel): CommunityPage<CommunityPostSummary> =
    rt.api.communityPosts(
        sort = model._communitySort.value,
        days = if (model._communitySort.value == CommunitySort.HOT && model._communityCapabilities.value.communityPeriods) model._communityDays.value else 0,
        exchangeSection = model._communityExchangeSection.value,
        category = model._communityCategory.value,
        query = model._communityQuery.value,
        cursor = null,
        size = 20,
        appId = model._communityWorkId.value,
        postType = model._communityPostType.value,
        authorId = model._communityAuthorFilter.value,
    )

/**
 * Returns the raw API post without passing it through `readCommunityPost`.
 */
private suspend fun fetchCommunityPostSnapshot(rt: AppRuntime, postId: String): CommunityPost =
    rt.api.communityPost(postId)

/**
 * Returns listings straight from the API, without the `readWorkMetrics` step that
 * `implSearchStore` applies.
 */
private suspend fun searchStoreListings(rt: AppRuntime, q: String): List<AppListing> =
    rt.api.searchStore(q)

/**
 * With `reset` true it starts over from the first page; with `reset` false it appends the page
 * after `communityCommentsNextCursor`. Results are applied only while the same post is open and no
 * newer reset has happened.
 */
internal fun AppViewModel.implLoadCommunityComments(postId: String, reset: Boolean) {
    // Local mode replaces the list with the design comments for the post and clears every loading,
    // error and paging flag, so load-more never fires.
    if (localContentEnabled()) {
        _communityComments.value = designCommunityComments(postId)
        _communityCommentsLoading.value = false
        _communityCommentsLoadingMore.value = false
        _communityCommentsError.value = null
        _communityCommentsHasMore.value = false
        return
    }
    val runtime = runtime ?: return
    if (postId.isBlank()) return
    // A load-more is ignored while any load is running or when the last page said there is nothing
    // more. A reset always proceeds.
    if (!reset && (_communityCommentsLoading.value || _communityCommentsLoadingMore.value || !_communityCommentsHasMore.value)) {
        return
    }
    // The cursor is read before launching so the request uses the page boundary as it was when the
    // call was made.
    val cursor = if (reset) null else communityCommentsNextCursor
    // A new generation marks results of earlier loads as stale.
    val generation = if (reset) ++communityCommentsGeneration else communityCommentsGeneration
    // A reset cancels the previous job and sets `hasMore` to true, so the first page's response
    // alone decides whether paging continues.
    if (reset) {
        communityCommentsJob?.cancel()
        _communityCommentsLoadingMore.value = false
        _communityCommentsLoading.value = true
        _communityCommentsError.value = null
        _communityComments.value = emptyList()
        communityCommentsNextCursor = null
        _communityCommentsHasMore.value = true
    } else {
        _communityCommentsLoadingMore.value = true
        _communityCommentsError.value = null
    }
    // The job is kept so that the next reset can cancel it.
    communityCommentsJob = viewModelScope.launch {
        runCatching {
            communityRequest { api ->
                api.communityComments(postId, cursor)
            }
        }.onSuccess { page ->
            if (communityOpeningPostId == postId && generation == communityCommentsGeneration) {
                // Every check in this block compares against the live post id and generation, so a
                // response for a post the user has left changes nothing.
                _communityCommentsError.value = null
                if (reset) {
                    _communityComments.value = page.items
                } else {
                    // Items already shown are filtered out by id. For example, existing [a, b]
                    // plus page [b, c] gives [a, b, c].
                    val existingIds = _communityComments.value.map { it.id }.toHashSet()
                    _communityComments.value = _communityComments.value + page.items.filter { it.id !in existingIds }
                }
                communityCommentsNextCursor = page.nextCursor
                // Paging continues only when the server reports more and also returns a non-blank
                // cursor. `hasMore` true with a null cursor stops paging.
                _communityCommentsHasMore.value = page.hasMore && !page.nextCursor.isNullOrBlank()
            }
        }.onFailure { throwable ->
            if (communityOpeningPostId == postId && generation == communityCommentsGeneration) {
                // On failure the comments already loaded stay and only the error text is set.
                _communityCommentsError.value = throwable.message ?: "评论加载失败"
            }
        }
        // Loading flags are cleared only by the current load. A stale job leaves them for the
        // newer load to clear.
        if (communityOpeningPostId == postId && generation == communityCommentsGeneration) {
            _communityCommentsLoading.value = false
            _communityCommentsLoadingMore.value = false
        }
    }
}

/**
 * Does nothing when no post is open.
 */
internal fun AppViewModel.implLoadMoreCommunityComments() {
    communityOpeningPostId?.let { postId -> loadCommunityComments(postId = postId, reset = false) }
}

/**
 * Incrementing `communityDetailGeneration` makes any refresh still in flight stale, so only the
 * latest snapshot is applied.
 */
internal fun AppViewModel.implRefreshCommunityPostSnapshot(postId: String) {
    val runtime = runtime ?: return
    val generation = ++communityDetailGeneration
    viewModelScope.launch {
        runCatching {
            readCommunityPost {
                runtime.api.communityPost(postId)
            }
        }.onSuccess { freshPost ->
            if (communityOpeningPostId == postId && generation == communityDetailGeneration) {
                _communitySelectedPost.value = freshPost
                _communityDetailLoading.value = false
                _communityDetailError.value = null
            }
            // Counts are synced even after the user has left this post, as long as no newer
            // refresh has started.
            if (generation == communityDetailGeneration) {
                syncCommunityPostCounts(freshPost)
            }
        }.onFailure { throwable ->
            if (communityOpeningPostId == postId && generation == communityDetailGeneration) {
                // On failure the selected post is cleared rather than left showing interaction
                // state that was not confirmed.
                _communitySelectedPost.value = null
                _communityDetailLoading.value = false
                _communityDetailError.value = throwable.message ?: "帖子互动状态加载失败，请重新加载确认"
            }
        }
    }
}

/**
 * Builds "android-", then at most 20 characters of `scope`, then the epoch millis, then 16 random
 * hex digits. For example, "content-report" gives "android-content-report-<millis>-<16 hex>".
 */
internal fun AppViewModel.implNewCommunityRequestKey(scope: String): String {
    val suffix = buildString {
        repeat(16) {
            // `Random.nextInt(16)` yields 0 to 15, and `toString(16)` turns it into exactly one
            // hex digit.
            append(Random.nextInt(16).toString(16))
        }
    }
    return "android-${scope.take(20)}-${nowEpochMillis()}-$suffix"
}

internal fun AppViewModel.implNewContentReportRequestKey(): String = newCommunityRequestKey("content-report")

/**
 * Returns false and changes nothing when there is no runtime or no login. Otherwise it opens the
 * report state with a fresh request key.
 */
internal fun AppViewModel.implOpenContentReport(target: ContentReportTarget): Boolean {
    if (runtime == null || !_loggedIn.value) return false
    _contentReportUiState.value = ContentReportUiState(target = target, requestKey = newContentReportRequestKey())
    return true
}

internal fun AppViewModel.implDismissContentReport() {
    // Dismissal is ignored while a report is being sent.
    if (_contentReportUiState.value.busy) return
    _contentReportUiState.value = ContentReportUiState()
}

// Submits a comment: when local content is enabled it is applied to the local
// state right away, otherwise it is sent to the platform API and the result is
// reconciled with the current state.
fun AppViewModel.implSubmitCommunityComment(
    postId: String,
    content: String,
    parentId: String?,
    idempotencyKey: String,
    onDone: (CommunitySubmission?, String?) -> Unit,
    images: List<String>,
    mentionIds: List<String>
) {
    // The local branch validates the same way as the remote one, then builds the comment and
    // updates all state at once without any network call.
    if (localContentEnabled()) {
        val normalizedContent = content.trim()
        val validationError = when {
            postId.isBlank() -> "帖子不存在"
            normalizedContent.isEmpty() && images.isEmpty() -> "请输入评论内容"
            // Length is checked after trimming, counted in UTF-16 chars. An empty text is allowed
            // only when images are attached.
            normalizedContent.length > 1000 -> "评论最多 1,000 字"
            else -> null
        }
        if (validationError != null) {
            onDone(null, validationError)
            return
        }
        // Only one submission may run at a time, and the flag is cleared again before this branch
        // returns.
        if (_communitySubmitting.value) {
            onDone(null, "内容正在提交，请稍等")
            return
        }
        _communitySubmitting.value = true
        val currentComments = designCommunityComments(postId)
        // A `parentId` that is not in the current list yields a top-level comment, with empty
        // `parentId`, `rootId` and reply nickname.
        val parentComment = parentId?.let { id -> currentComments.firstOrNull { it.id == id } }
        val user = _profile.value ?: localData.profile
        // `rootId` is the parent's `rootId`, or the parent's own id when that `rootId` is blank. A
        // null parent `rootId` ends up as an empty string.
        val comment = CommunityComment(
            id = "local-comment-${nowEpochMillis()}-${Random.nextInt(1000, 9999)}",
            content = normalizedContent,
            author = CommunityAuthor(user.id.toString(), user.nickname, user.avatarUrl),
            status = CommunityModerationStatus.PUBLISHED,
            createdAt = "刚刚",
            parentId = parentComment?.id.orEmpty(),
            rootId = parentComment?.let { parent -> parent.rootId?.ifBlank { parent.id } }.orEmpty(),
            replyToNickname = parentComment?.author?.nickname.orEmpty(),
            mineDeletable = true,
            isAuthor = isSameCommunityUser(user.id.toString(), _communitySelectedPost.value?.author?.id),
            images = images
        )
        // The new comment is placed first and written back into `designCommunityCommentStore`, so
        // later local loads of this post include it.
        val nextComments = listOf(comment) + currentComments
        designCommunityCommentStore[postId] = nextComments
        _communityComments.value = nextComments
        // The comment count is raised by one on the selected post, the feed and the profile list,
        // but only on entries whose id matches.
        _communitySelectedPost.value = _communitySelectedPost.value?.let {
            if (it.id == postId) it.copy(commentCount = it.commentCount + 1) else it
        }
        _communityPosts.value = _communityPosts.value.map { if (it.id == postId) it.copy(commentCount = it.commentCount + 1) else it }
        _profilePosts.value = _profilePosts.value.map { if (it.id == postId) it.copy(commentCount = it.commentCount + 1) else it }
        val submission = CommunitySubmission(comment.id, CommunityModerationStatus.PUBLISHED)
        _communityLastSubmission.value = submission
        _communitySubmissionError.value = null
        _communitySubmitting.value = false
        onDone(submission, null)
        return
    }
    val runtime = this.runtime
    if (runtime == null) {
        onDone(null, "服务尚未准备好")
        return
    }
    // When the runtime is not online, the request is refused before any state is touched.
    if (!runtime.isOnline()) {
        onDone(null, "请先登录后再评论")
        return
    }
    val normalizedContent = content.trim()
    val validationError = when {
        postId.isBlank() -> "帖子不存在"
        normalizedContent.isEmpty() && images.isEmpty() -> "请输入评论内容"
        normalizedContent.length > 1000 -> "评论最多 1,000 字"
        else -> null
    }
    if (validationError != null) {
        onDone(null, validationError)
        return
    }
    if (_communitySubmitting.value) {
        onDone(null, "内容正在提交，请稍候")
        return
    }
    // Three values are captured before launching: the account version, the page navigation
    // generation and a new submission generation. Together they let the result be discarded when
    // the user switches account, navigates away or submits again.
    val accountVersion = runtime.authStore.accountVersion
    val pageGeneration = communityNavigationGeneration
    communitySubmissionGeneration += 1L
    val submissionGeneration = communitySubmissionGeneration
    _communitySubmitting.value = true
    _communityLastSubmission.value = null
    _communitySubmissionError.value = null
    viewModelScope.launch {
        try {
            // No request is sent if the account changed before the coroutine started.
            if (accountVersion != runtime.authStore.accountVersion) return@launch
            runCatching { runtime.api.createCommunityComment(postId, normalizedContent, idempotencyKey, parentId?.takeIf { it.isNotBlank() }, images, mentionIds) }
                .onSuccess { submission ->
                    if (accountVersion != runtime.authStore.accountVersion ||
                        submissionGeneration != communitySubmissionGeneration ||
                        communityOpeningPostId != postId ||
                        pageGeneration != communityNavigationGeneration
                    ) return@launch
                    // Only a PUBLISHED result triggers reloading the comments and the post. Any
                    // other status is recorded and reported without a reload.
                    _communityLastSubmission.value = submission
                    if (submission.status == CommunityModerationStatus.PUBLISHED) {
                        // The completed submission is reported to the caller. When any staleness
                        // check above fails, `onDone` is not called at all.
                        loadCommunityComments(postId, true)
                        refreshCommunityPostSnapshot(postId)
                    }
                    onDone(submission, null)
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    if (accountVersion != runtime.authStore.accountVersion ||
                        submissionGeneration != communitySubmissionGeneration ||
                        communityOpeningPostId != postId ||
                        pageGeneration != communityNavigationGeneration
                    ) return@launch
                    // A failure that leaves the runtime offline also flips the logged-in state to
                    // false.
                    if (!runtime.isOnline()) _loggedIn.value = false
                    val message = error.message ?: "评论提交失败"
                    _communitySubmissionError.value = message
                    onDone(null, message)
                }
        } finally {
            // Only the latest submission for the same account clears the submitting flag, because
            // a newer submission owns it.
            if (accountVersion == runtime.authStore.accountVersion && submissionGeneration == communitySubmissionGeneration) {
                _communitySubmitting.value = false
            }
        }
    }
}

// Flips a like or favorite on a community post. With local content enabled the
// change is applied to the selected post and its list entries right away;
// otherwise it is sent to the platform in the background.
fun AppViewModel.implToggleCommunityPostInteraction(
    postId: String,
    kind: CommunityInteractionKind,
    onDone: (Boolean, Boolean, String?) -> Unit,
) {
    // Local mode uses the selected post when its id matches, otherwise the design post. If neither
    // exists it reports "post missing".
    if (localContentEnabled()) {
        // 本地模式：按当前帖子状态推导目标态并直接更新
        val current = (_communitySelectedPost.value?.takeIf { it.id == postId }
            ?: designCommunityPost(postId))
            ?: return onDone(false, false, "帖子不存在")
        // The target state is simply the inverse of the current like or favorite flag.
        val nextActive = when (kind) {
            CommunityInteractionKind.LIKE -> !current.liked
            CommunityInteractionKind.FAVORITE -> !current.favorited
        }
        // Counts never go below zero. For example, removing a like when `likeCount` is 0 leaves 0.
        val delta = if (nextActive) 1 else -1
        val updatedPost = when (kind) {
            CommunityInteractionKind.LIKE -> current.copy(
                liked = nextActive,
                likeCount = (current.likeCount + delta).coerceAtLeast(0L),
            )
            CommunityInteractionKind.FAVORITE -> current.copy(
                favorited = nextActive,
                favoriteCount = (current.favoriteCount + delta).coerceAtLeast(0L),
            )
        }
        _communitySelectedPost.value = updatedPost
        // Feed and profile entries copy like state and counts from the updated post so that all
        // views agree.
        _communityPosts.value = _communityPosts.value.map { item ->
            if (item.id == postId) {
                item.copy(likedByMe = updatedPost.liked, likeCount = updatedPost.likeCount, favoriteCount = updatedPost.favoriteCount)
            } else item
        }
        _profilePosts.value = _profilePosts.value.map { item ->
            if (item.id == postId) {
                item.copy(likedByMe = updatedPost.liked, likeCount = updatedPost.likeCount, favoriteCount = updatedPost.favoriteCount)
            } else item
        }
        return onDone(true, nextActive, null)
    }

    // The remote path needs both a runtime and an online state. Otherwise it reports failure at
    // once.
    val rt = runtime ?: return onDone(false, false, "服务尚未准备好")
    if (!rt.isOnline()) return onDone(false, false, "请先登录后再操作")

    val generation = rt.authStore.accountVersion
    // The key combines account version and post id, for example "3:p1". A second tap on the same
    // post returns with no callback while the first request runs.
    val flightKey = "$generation:$postId"
    // 同一账号版本下同一帖子只允许一个进行中的互动请求
    if (!communityInteractionInFlight.add(flightKey)) return
    // The remote path works only on the currently selected post. If that post is missing, the
    // in-flight key is released before the error is reported.
    val post = _communitySelectedPost.value?.takeIf { it.id == postId }
    if (post == null) {
        communityInteractionInFlight.remove(flightKey)
        return onDone(false, false, "帖子不存在")
    }
    // The explicit target state is sent rather than a bare toggle, so the platform sets a defined
    // value.
    val targetActive = if (kind == CommunityInteractionKind.LIKE) !post.liked else !post.favorited
    viewModelScope.launch {
        try {
            if (generation != rt.authStore.accountVersion) return@launch
            val result = rt.api.toggleCommunityInteraction(postId, kind, targetActive)
            if (generation != rt.authStore.accountVersion) return@launch
            // The platform's result is committed, not the local guess. `onDone` receives the
            // server's `active` flag.
            commitCommunityInteraction(postId, result)
            onDone(true, result.active, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (generation != rt.authStore.accountVersion) return@launch
            // 互动失败：值须来自平台，刷新单帖确认，不本地自增
            refreshCommunityPostSnapshot(postId)
            onDone(false, false, e.message ?: "互动结果尚未确认，请刷新")
        } finally {
            // The key is released on every exit path, including cancellation and a changed
            // account.
            communityInteractionInFlight.remove(flightKey)
        }
    }
}

/**
 * Each call bumps `searchGeneration` and clears the results, error and loading flag. A blank query
 * stops there with empty results.
 */
internal fun AppViewModel.implSearchStore(q: String) {
    searchGeneration += 1
    val generation = searchGeneration
    _searchResults.value = emptyList()
    _searchError.value = null
    _searchLoading.value = false
    if (q.isBlank()) return
    val runtime = this@implSearchStore.runtime ?: run {
        _searchError.value = "服务尚未就绪，请稍后重试"; return
    }
    _searchLoading.value = true
    viewModelScope.launch {
        val result = runCatching {
            // Results pass through `readWorkMetrics` before they are shown.
            readWorkMetrics { runtime.api.searchStore(q) }
        }
        // A newer search has started; drop this outcome.
        if (generation != searchGeneration) return@launch
        _searchResults.value = result.getOrDefault(emptyList())
        // The error is the exception's message, a fallback text when that message is null, or null
        // on success.
        _searchError.value = result.exceptionOrNull()?.message ?: result.exceptionOrNull()?.let { "搜索失败，请稍后重试" }
        _searchLoading.value = false
    }
}

/**
 * Collects the full following list in pages of 50. Along the way it merges each page into
 * `_authorFollowMap` when the state sync reports stable.
 */
internal suspend fun AppViewModel.implFollowingAuthors(): List<UserSocialProfile> {
    val runtime = checkNotNull(this.runtime) { "应用尚未初始化" }
    val selfId = _profile.value?.id
        ?.takeIf { it.isNotBlank() }
        ?: error("请先登录")
    val accountVersion = runtime.authStore.accountVersion
    // Revisions are snapshotted at the start so that profiles toggled during paging are not
    // overwritten by older server data.
    val revisionsAtStart = authorFollowRevisions.toMap()
    val stable = runtime.api.stateSync.read()
    val profiles = mutableListOf<UserSocialProfile>()
    var cursor: String? = null
    do {
        val page = runtime.api.socialFollowing(userId = selfId, cursor = cursor, size = 50)
        // A change of account aborts the walk with `CancellationException`.
        if (accountVersion != runtime.authStore.accountVersion) throw CancellationException("登录会话已变更")
        // Only profiles whose follow revision is unchanged and that have no toggle in flight are
        // merged into the map. All profiles are still collected for the return value.
        if (stable()) _authorFollowMap.value = _authorFollowMap.value + page.items
            .filter { revisionsAtStart[it.userId] == authorFollowRevisions[it.userId] }
            .filterNot { (accountVersion to it.userId) in authorFollowBusy }
            .associateBy { it.userId }
        profiles.addAll(page.items)
        val nextCursor = page.nextCursor?.ifBlank { null }
        // When `hasMore` is true, a non-blank cursor different from the previous one is required,
        // otherwise `IllegalStateException` is thrown. This prevents an endless loop on a repeated
        // cursor.
        check(!page.hasMore || (nextCursor != null && nextCursor != cursor)) { "关注列表分页异常，请重试" }
        cursor = nextCursor.takeIf { page.hasMore }
    } while (cursor != null)
    // Duplicates across pages are removed by `userId`, and the first occurrence is kept.
    return profiles.distinctBy { it.userId }
}

/**
 * Keeps the API page's other fields but replaces its items with those returned by
 * `readWorkMetrics`. The raw response is captured in `remote` inside the lambda.
 */
internal suspend fun AppViewModel.implFollowingWorks(
    authorId: String,
    page: Int,
): ProfilePage<AppListing> {
    val runtime = checkNotNull(this.runtime) { "应用尚未初始化" }
    var remote: ProfilePage<AppListing>? = null
    val displayItems = readWorkMetrics {
        runtime.api.followingWorks(page = page, authorId = authorId).also { remote = it }.items
    }
    // `remote` is set whenever the lambda completes, so this check holds after a successful read.
    val response = checkNotNull(remote)
    return response.copy(items = displayItems)
}

fun AppViewModel.implLoadAuthorApps(authorId: String) {
    // Bumping the generation makes any earlier author load stale, including when the new author id
    // is blank.
    authorAppsGeneration += 1
    val generation = authorAppsGeneration
    if (authorId.isBlank()) {
        _authorApps.value = emptyList()
        _authorProfile.value = null
        _authorAppsLoading.value = false
        _authorAppsError.value = null
        return
    }
    // Local mode prefers a cached follow profile over the local one and writes the result back
    // into the follow map.
    if (localContentEnabled()) {
        val cachedProfile = _authorFollowMap.value[authorId]
        val localProfile = localData.authorProfile(authorId)
        val profile = cachedProfile ?: localProfile
        _authorProfile.value = profile
        _authorApps.value = localData.authorListings(authorId)
        _authorAppsLoading.value = false
        _authorAppsError.value = null
        _authorFollowMap.value = _authorFollowMap.value + (authorId to profile)
        return
    }
    val runtime = this.runtime ?: run {
        _authorApps.value = emptyList()
        _authorProfile.value = null
        _authorAppsLoading.value = false
        _authorAppsError.value = "应用尚未初始化"
        return
    }
    _authorApps.value = emptyList()
    // A cached profile is shown immediately while the network load runs.
    _authorProfile.value = _authorFollowMap.value[authorId]
    _authorAppsLoading.value = true
    _authorAppsError.value = null
    val accountVersion = runtime.authStore.accountVersion
    // The follow revision is recorded so that a toggle made during the load keeps priority over
    // the fetched profile.
    val followRevisionAtLoad = authorFollowRevisions[authorId] ?: 0L
    viewModelScope.launch {
        // A failed profile fetch becomes null and does not set an error. Only the works request
        // reports errors.
        val fetchedProfile = runCatching { runtime.api.socialProfile(authorId) }.getOrNull()
        // Results are dropped once the account or the requested author has changed.
        if (accountVersion != runtime.authStore.accountVersion || generation != authorAppsGeneration) return@launch
        val currentRevision = authorFollowRevisions[authorId] ?: 0L
        // The fetched profile replaces the map entry only when no toggle happened or is running
        // for this account and author.
        if (currentRevision == followRevisionAtLoad &&
            !authorFollowBusy.contains(accountVersion to authorId) &&
            fetchedProfile != null
        ) {
            _authorFollowMap.value = _authorFollowMap.value + (authorId to fetchedProfile)
        }
        // The map entry is preferred, so a pending toggle's state wins over the fetched profile.
        _authorProfile.value = _authorFollowMap.value[authorId] ?: fetchedProfile
        runCatching {
            readWorkMetrics { runtime.api.publicAuthorWorks(authorId) }
        }.also { result ->
            if (generation == authorAppsGeneration && accountVersion == runtime.authStore.accountVersion) {
                result.onSuccess {
                    _authorApps.value = it
                    _authorAppsError.value = null
                }.onFailure { error ->
                    _authorAppsError.value = error.message?.takeIf { it.isNotBlank() } ?: "创作者作品加载失败"
                }
                _authorAppsLoading.value = false
            }
        }
    }
}

fun AppViewModel.implToggleAuthorFollow(authorId: String, onDone: (Boolean, Boolean) -> Unit = { _, _ -> }) {
    if (localContentEnabled()) {
        if (authorId.isBlank()) {
            onDone(false, false)
            return
        }
        val current = _authorFollowMap.value[authorId] ?: localData.authorProfile(authorId)
        // Flips `followingByMe`. `mutual` becomes true only when the user now follows and is
        // followed back. For example, `followingByMe` false and `followsMe` true gives following
        // true and mutual true.
        val updated = current.copy(
            followingByMe = !current.followingByMe,
            mutual = !current.followingByMe && current.followsMe
        )
        applyLocalAuthorFollow(updated)
        onDone(true, updated.followingByMe)
        return
    }
    // Remote toggles share the logic of the feed toggle.
    toggleFeedAuthorFollow(authorId, onDone)
}

fun AppViewModel.implLoadAuthorFollow(authorId: String) {
    if (localContentEnabled()) {
        // Local mode only fills in a missing entry and never replaces an existing one.
        if (authorId.isNotBlank() && !_authorFollowMap.value.containsKey(authorId)) {
            _authorFollowMap.value = _authorFollowMap.value + (authorId to localData.authorProfile(authorId))
        }
        return
    }
    val runtime = this.runtime ?: return
    val accountVersion = runtime.authStore.accountVersion
    viewModelScope.launch {
        // The refresh is skipped if the account changed before the coroutine ran.
        if (accountVersion == runtime.authStore.accountVersion) {
            implRefreshAuthorFollow(authorId)
        }
    }
}

// Toggles the follow state of a feed author: applies the change locally when
// local content is enabled, and otherwise runs the remote request in the view
// model's scope while guarding against stale account versions.
fun AppViewModel.implToggleFeedAuthorFollow(authorId: String, onDone: (ok: Boolean, isFollowing: Boolean) -> Unit) {
    if (localContentEnabled()) {
        if (authorId.isBlank()) {
            onDone(false, false)
            return
        }
        val current = _authorFollowMap.value[authorId] ?: localData.authorProfile(authorId)
        val next = current.copy(
            followingByMe = !current.followingByMe,
            mutual = !current.followingByMe && current.followsMe,
        )
        applyLocalAuthorFollow(next)
        onDone(true, next.followingByMe)
        return
    }
    val rt = runtime ?: run {
        onDone(false, false)
        return
    }
    if (!rt.isOnline() || authorId.isBlank()) {
        onDone(false, false)
        return
    }
    val accountVersion = rt.authStore.accountVersion
    // The busy key pairs account version and author, so a second tap on the same author reports
    // failure while the first request runs.
    val mutationKey = accountVersion to authorId
    if (!authorFollowBusy.add(mutationKey)) {
        onDone(false, false)
        return
    }
    // The revision is raised before the request so that reads already in flight skip writing this
    // author.
    authorFollowRevisions[authorId] = (authorFollowRevisions[authorId] ?: 0L) + 1L
    viewModelScope.launch {
        try {
            if (accountVersion != rt.authStore.accountVersion) return@launch
            // The current state comes from the follow map, then the shown author profile, then a
            // fresh fetch. It decides whether to follow or unfollow.
            val current = _authorFollowMap.value[authorId]
                ?: _authorProfile.value?.takeIf { it.userId == authorId }
                ?: rt.api.socialProfile(authorId)
            if (accountVersion != rt.authStore.accountVersion) return@launch
            val profile = if (current.followingByMe) {
                rt.api.unfollowUser(authorId)
            } else {
                rt.api.followUser(authorId)
            }
            if (accountVersion != rt.authStore.accountVersion) return@launch
            // The revision is raised again after the response, which invalidates reads that
            // started while the request ran.
            authorFollowRevisions[authorId] = (authorFollowRevisions[authorId] ?: 0L) + 1L
            applyRemoteAuthorFollow(rt, profile, accountVersion)
            if (accountVersion == rt.authStore.accountVersion) {
                onDone(true, profile.followingByMe)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (accountVersion == rt.authStore.accountVersion) {
                onDone(false, false)
            }
        } finally {
            // The busy key is removed on every exit path.
            authorFollowBusy.remove(mutationKey)
        }
    }
}
