package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel: ViewModel() {
    private val _commentLikesBusy = MutableStateFlow<Set<String>>(emptySet())
    private val _bullets = MutableStateFlow<Map<String, List<BulletComment>>>(emptyMap())
    private val _bulletsLoading = MutableStateFlow<Set<String>>(emptySet())
    private val _bulletPages = MutableStateFlow<Map<String, BulletCommentPage>>(emptyMap())
    private val _feed = MutableStateFlow<List<AppListing>>(emptyList())
    private val _myLikes = MutableStateFlow<List<MyActionItem>>(emptyList())
    private val _myFavorites = MutableStateFlow<List<MyActionItem>>(emptyList())
    private val _profileWorks = MutableStateFlow<List<AppListing>>(emptyList())
    private val _searchResults = MutableStateFlow<List<AppListing>>(emptyList())
    private val _authorApps = MutableStateFlow<List<AppListing>>(emptyList())
    private val _listingDetail = MutableStateFlow<AppDetail?>(null)
    private val _listingDetailLoading = MutableStateFlow(false)

    private var runtime: AppRuntime? = null
    private val bulletSyncLoads = mutableSetOf<Pair<Long, String>>()
    private val bulletLoadSerial = mutableMapOf<String, Long>()
    private val workMetricUpdates = WorkMetricUpdates()

    internal fun syncWorkActionCounts(
        id: String,
        likes: Long? = null,
        favorites: Long? = null,
        views: Long? = null
    ) {
        // A null count keeps the current value.
        fun MyActionItem.updated() = if (listingId == id) copy(
            likeCount = likes ?: likeCount,
            favoriteCount = favorites ?: favoriteCount,
            viewCount = views ?: viewCount
        ) else this
        _myLikes.value = _myLikes.value.map { it.updated() }
        _myFavorites.value = _myFavorites.value.map { it.updated() }
    }

    internal suspend fun syncVisibleWork(id: String, authorId: String?, comments: Boolean = false) {
        if (localContentEnabled()) return
        val runtime = runtime ?: return
        // Skip while another sync, a detail load or a comment like is pending, so their state is
        // not overwritten.
        if (runtime.api.stateSync.busy || _listingDetailLoading.value || _commentLikesBusy.value.isNotEmpty()) return
        val accountVersion = runtime.authStore.accountVersion
        val state = runtime.api.stateSync.read()
        // Snapshot before any network read, so the merge can keep local metric changes made while
        // the fetch was in flight.
        val metricSnapshot = workMetricUpdates.snapshot()
        if (runtime.isOnline()) implRefreshMyActions(id)
        val listing = runtime.api.listingSnapshot(id)
        currentCoroutineContext().ensureActive()
        // Drop the result if the account changed or the sync state went stale during the fetch.
        if (accountVersion != runtime.authStore.accountVersion || !state()) return
        listing?.let { remote ->
            val merged = workMetricUpdates.merge(remote, metricSnapshot)
            workMetricUpdates.confirm(merged, metricSnapshot)
            syncWorkActionCounts(id, merged.likes, merged.favorites, merged.views)
            fun List<AppListing>.replace() = map { if (it.id == id) merged else it }
            _feed.value = _feed.value.replace()
            _profileWorks.value = _profileWorks.value.replace()
            _searchResults.value = _searchResults.value.replace()
            _authorApps.value = _authorApps.value.replace()
            _listingDetail.value = _listingDetail.value?.let { detail ->
                if (detail.listing.id == id) detail.copy(listing = merged) else detail
            }
        }
        if (accountVersion == runtime.authStore.accountVersion && state()) implRefreshAuthorFollow(authorId, true)
        if (!comments) return
        // Re-evaluated before each page and before publishing, not just once.
        val currentVisibleWork = {
            accountVersion == runtime.authStore.accountVersion && state()
        }
        syncVisibleWorkComments(id, currentVisibleWork)
    }

    internal suspend fun syncVisibleWorkComments(id: String, current: () -> Boolean) {
        val runtime = runtime ?: return
        // Only refreshes comments already loaded and not loading now.
        if (id in _bulletsLoading.value || id !in _bullets.value) return
        // Only one sync per account version and work runs at a time.
        val key = runtime.authStore.accountVersion to id
        if (!bulletSyncLoads.add(key)) return
        try {
            // A newer load for the same id bumps the serial, and this loop then stops without
            // writing.
            val serial = (bulletLoadSerial[id] ?: 0L) + 1
            bulletLoadSerial[id] = serial
            val order = commentOrder(id)
            // Reloads every page shown so far, defaulting to 1. If page 3 was loaded, pages 1 to 3
            // are fetched again.
            val lastPage = _bulletPages.value[id]?.page ?: 1
            val loaded = mutableListOf<BulletComment>()
            for (page in 1..lastPage) {
                if (!current() || bulletLoadSerial[id] != serial) return
                val bulletPage = readBulletPage { runtime.api.listingComments(id, page, order) }
                loaded += bulletPage.records
                // Publish only after the last page, so the list never shows a partial reload.
                if (page != lastPage || !current() || bulletLoadSerial[id] != serial) continue
                val previous = _bullets.value[id].orEmpty()
                _bullets.value = _bullets.value + (id to stableVisibleComments(previous, loaded))
                _bulletPages.value = _bulletPages.value + (id to bulletPage)
                updateListingCommentCount(id, bulletPage.publicTotal)
            }
        } finally {
            // Runs on early return, exception or cancellation, so a later sync for this key is
            // never blocked.
            bulletSyncLoads.remove(key)
        }
    }
}
