package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CategoryTierSnapshot
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private var runtime: AppRuntime? = null
    private val _feed = MutableStateFlow<List<AppListing>>(emptyList())
    private val _myLikedPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _myFavoritePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _profileWorks = MutableStateFlow<List<AppListing>>(emptyList())
    private val _profilePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _searchResults = MutableStateFlow<List<AppListing>>(emptyList())
    private val _authorApps = MutableStateFlow<List<AppListing>>(emptyList())
    private val _listingDetail = MutableStateFlow<AppDetail?>(null)
    private val workMetricUpdates = WorkMetricUpdates()
    private val communityMetricUpdates = CommunityMetricUpdates()
    private val _communityPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())

    /** 同步社区、个人主页、点赞与收藏列表中对应帖子的计数。 */
    internal fun syncCommunityPostCounts(post: CommunityPost) {
        fun updated(posts: List<CommunityPostSummary>): List<CommunityPostSummary> {
            val summary = post.summary
            return posts.map { item ->
                if (item.id != summary.id) {
                    item
                } else {
                    item.copy(
                        publishedAt = summary.publishedAt,
                        bodyPreview = summary.bodyPreview,
                        likes = post.likeCount,
                        commentCount = post.commentCount,
                        imageCount = post.imageCount
                    )
                }
            }
        }
        // All four lists get the same counts for this id, so they agree with each other; entries
        // with other ids are kept unchanged.
        _communityPosts.value = updated(_communityPosts.value)
        _profilePosts.value = updated(_profilePosts.value)
        _myLikedPosts.value = updated(_myLikedPosts.value)
        _myFavoritePosts.value = updated(_myFavoritePosts.value)
    }

    internal suspend fun readWorkMetrics(load: suspend () -> List<AppListing>): List<AppListing> {
        // The account version and metric snapshot are taken before loading, so afterwards the code
        // can tell whether the response began under another account or predates local metric
        // changes.
        val startedVersion = runtime?.authStore?.accountVersion
        val metricSnapshot = workMetricUpdates.snapshot()
        val values = load()
        // Stops here if the caller was cancelled during the load, before any shared list or metric
        // state is touched.
        currentCoroutineContext().ensureActive()
        val endedVersion = runtime?.authStore?.accountVersion
        // Thrown as cancellation so that an account switch mid-request discards the result instead
        // of surfacing as an error. If runtime is null both times, both versions are null and the
        // check passes.
        if (startedVersion != endedVersion) throw CancellationException("账号已切换")
        return values.map { listing ->
            workMetricUpdates.merge(listing, metricSnapshot).also { merged ->
                confirmWorkMetrics(merged, metricSnapshot)
            }
        }
    }

    internal fun knownWorkMetrics(listing: AppListing): AppListing =
        workMetricUpdates.merge(listing, -1L)

    internal fun knownCommunityMetrics(post: CommunityPostSummary): CommunityPostSummary =
        communityMetricUpdates.merge(post, -1L)

    internal suspend fun publicAuthorWorks(authorId: String): List<AppListing> = readWorkMetrics {
        checkNotNull(getRuntime()) { "服务尚未准备好" }.api.publicAuthorWorks(authorId)
    }

    internal suspend fun readDiscoveryPage(load: suspend () -> DiscoveryPage): DiscoveryPage {
        val startedVersion = runtime?.authStore?.accountVersion
        val metricSnapshot = workMetricUpdates.snapshot()
        val page = load()
        currentCoroutineContext().ensureActive()
        val endedVersion = runtime?.authStore?.accountVersion
        if (startedVersion != endedVersion) throw CancellationException("账号已切换")
        return page.copy(
            entries = page.entries.map { entry ->
                val merged = workMetricUpdates.merge(entry.app, metricSnapshot)
                confirmWorkMetrics(merged, metricSnapshot)
                entry.copy(app = merged)
            }
        )
    }

    internal suspend fun readDiscoveryCategoryTiers(): CategoryTierSnapshot =
        checkNotNull(runtime) { "服务尚未准备好" }.api.fetchCategoryTiers()

    private fun confirmWorkMetrics(listing: AppListing, requestRevision: Long) {
        workMetricUpdates.confirm(listing, requestRevision)
        // 负数计数按未知处理，传 null
        syncWorkActionCounts(
            listing.id,
            listing.likes.takeIf { it >= 0 },
            listing.favorites.takeIf { it >= 0 },
            listing.views.takeIf { it >= 0 }
        )
        // Each list's own entry is re-merged with the known metrics rather than replaced by
        // listing, so an entry is only touched when its id matches.
        _feed.value = _feed.value.map { if (it.id == listing.id) knownWorkMetrics(it) else it }
        _profileWorks.value = _profileWorks.value
            .map { if (it.id == listing.id) knownWorkMetrics(it) else it }
        _searchResults.value = _searchResults.value
            .map { if (it.id == listing.id) knownWorkMetrics(it) else it }
        _authorApps.value = _authorApps.value
            .map { if (it.id == listing.id) knownWorkMetrics(it) else it }
        _listingDetail.value = _listingDetail.value?.let { detail ->
            if (detail.listing.id != listing.id) detail
            else detail.copy(listing = knownWorkMetrics(detail.listing))
        }
    }

    internal suspend fun syncVisibleWorkMetrics(ids: List<String>) {
        if (localContentEnabled()) return
        val runtime = runtime ?: return
        if (runtime.api.stateSync.busy) return
        val startedVersion = runtime.authStore.accountVersion
        val keepSubject = runtime.api.stateSync.read()
        val metricSnapshot = workMetricUpdates.snapshot()
        // Duplicate ids are fetched once. The account version and keepSubject are rechecked before
        // and after every fetch, and either failing ends the whole loop, not just this id.
        ids.distinct().forEach { id ->
            if (startedVersion != runtime.authStore.accountVersion) return
            if (!keepSubject()) return
            val listing = try {
                runtime.api.listingSnapshot(id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return@forEach
            }
            currentCoroutineContext().ensureActive()
            if (startedVersion != runtime.authStore.accountVersion) return
            if (!keepSubject()) return
            // A null snapshot leaves the stored metrics unchanged.
            if (listing != null) {
                val merged = workMetricUpdates.merge(listing, metricSnapshot)
                confirmWorkMetrics(merged, metricSnapshot)
            }
        }
    }

    internal suspend fun readWorkActions(load: suspend () -> List<MyActionItem>): List<MyActionItem> {
        val startedVersion = runtime?.authStore?.accountVersion
        val metricSnapshot = workMetricUpdates.snapshot()
        val actions = load()
        currentCoroutineContext().ensureActive()
        val endedVersion = runtime?.authStore?.accountVersion
        if (startedVersion != endedVersion) throw CancellationException("账号已切换")
        return actions.map { action ->
            workMetricUpdates.merge(action, metricSnapshot).also { merged ->
                workMetricUpdates.confirm(merged, metricSnapshot)
            }
        }
    }

}
