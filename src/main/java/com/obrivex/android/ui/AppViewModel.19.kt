package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.ProfilePage
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private var runtime: AppRuntime? = null
    private val _profile = MutableStateFlow<UserProfile?>(null)
    private val _myLikes = MutableStateFlow<List<MyActionItem>>(emptyList())
    private val _myFavorites = MutableStateFlow<List<MyActionItem>>(emptyList())
    private val _myLikedPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _myFavoritePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _myActivity = MutableStateFlow<List<UserActivity>>(emptyList())
    private val _myContentStatus = MutableStateFlow<Map<String, String?>>(emptyMap())
    private val myContentRevisions = mutableMapOf<String, Long>()
    private val storeFeedPageSize = 20
    private var profilePostsCursor: String? = null
    private var profilePostsGeneration: Long = 0
    private val _profileWorks = MutableStateFlow<List<AppListing>>(emptyList())
    private val _profilePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _profilePostsLoading = MutableStateFlow(false)
    private val _profilePostsLoadingMore = MutableStateFlow(false)
    private val _profilePostsHasMore = MutableStateFlow(false)
    private val workMetricUpdates = WorkMetricUpdates()

    // Reloads one of the signed-in user's profile collections; results are dropped when the
    // account state or the local revisions changed while loading.
    internal suspend fun syncProfileCollection(kind: String) {
        if (localAccountContentEnabled()) return
        val runtime = runtime ?: return
        // No refresh runs offline or while a state sync is in progress.
        if (!runtime.isOnline || runtime.api.stateSync.busy) return
        val accountVersion = runtime.authStore.accountVersion
        val current = runtime.api.stateSync.read()

        when (kind) {
            "Works" -> {
                // Taken before the request, so the merge can reapply local metric updates the
                // server listing may not reflect yet.
                val snapshot = workMetricUpdates.snapshot()
                val listings = runtime.api.listStore(
                    page = 1,
                    pageSize = storeFeedPageSize,
                    sort = "new",
                    null,
                    author = _profile.value?.id ?: return
                )
                if (!isCurrentSync(accountVersion, runtime, current)) return

                _profileWorks.value = listings.map { listing ->
                    workMetricUpdates.merge(listing, snapshot).also { updated ->
                        confirmWorkMetrics(updated, snapshot)
                    }
                }
            }

            "Articles" -> {
                // Skips the refresh while a user-driven load of the same list is running.
                if (_profilePostsLoading.value || _profilePostsLoadingMore.value) return
                val generation = profilePostsGeneration
                val collected = mutableListOf<CommunityPostSummary>()
                var nextCursor: String? = null
                var page: ProfilePage<CommunityPostSummary>
                do {
                    // Read on every page, so clearing the profile while paging stops the loop
                    // without publishing anything.
                    val authorId = _profile.value?.id ?: return
                    page = readCommunityProfilePage {
                        runtime.api.profilePostStore(authorId, cursor = nextCursor)
                    }
                    collected += page.items
                    nextCursor = page.nextCursor
                } while (page.hasMore && nextCursor != null && collected.size < maxOf(20, _profilePosts.value.size))
                // The generation check drops this result if the post list was reset or reloaded
                // while these pages were loading, even when the account and sync state are
                // unchanged.
                if (!isCurrentSync(accountVersion, runtime, current) || generation != profilePostsGeneration) return

                // Pages can overlap, so duplicates are removed and the first occurrence is kept.
                _profilePosts.value = collected.distinctBy { it.id }
                profilePostsCursor = nextCursor
                _profilePostsHasMore.value = nextCursor != null
            }

            "Liked" -> {
                val revisionKeys = listOf("likes", "likedPosts")
                // A key with no recorded revision is captured as null, and it still matches as
                // long as nothing writes it.
                val revisions = revisionKeys.associateWith { myContentRevisions[it] }
                val actions = readWorkActions { runtime.api.likeStore(1, 500) }
                val posts = readCommunityCollection { runtime.api.likedPostStore(1, 100) }
                if (!isCurrentSync(accountVersion, runtime, current)) return
                // Any local like or favorite change made during the requests bumps a revision, so
                // this now stale server result is discarded.
                if (revisionKeys.any { myContentRevisions[it] != revisions[it] }) return
                // Bumping both revisions makes other loads of these keys that started earlier drop
                // their older results.
                revisionKeys.forEach { key -> myContentRevisions[key] = (myContentRevisions[key] ?: 0L) + 1 }
                _myContentStatus.value += revisionKeys.associateWith { null }
                _myLikes.value = actions
                _myLikedPosts.value = posts
            }

            "Saved" -> {
                val revisionKeys = listOf("favorites", "favoritePosts")
                val revisions = revisionKeys.associateWith { myContentRevisions[it] }
                val actions = readWorkActions { runtime.api.favoriteStore(1, 500) }
                val posts = readCommunityCollection { runtime.api.favoritePostStore(1, 100) }
                if (!isCurrentSync(accountVersion, runtime, current)) return
                if (revisionKeys.any { myContentRevisions[it] != revisions[it] }) return
                revisionKeys.forEach { key -> myContentRevisions[key] = (myContentRevisions[key] ?: 0L) + 1 }
                _myContentStatus.value += revisionKeys.associateWith { null }
                _myFavorites.value = actions
                _myFavoritePosts.value = posts
            }

            "CommunityLiked", "CommunitySaved" -> {
                val saved = kind == "CommunitySaved"
                val key = if (saved) "favoritePosts" else "likedPosts"
                val revision = myContentRevisions[key]
                val posts = readCommunityCollection { if (saved) runtime.api.favoritePostStore(1, 100) else runtime.api.likedPostStore(1, 100) }
                if (!isCurrentSync(accountVersion, runtime, current)) return
                if (myContentRevisions[key] != revision) return
                myContentRevisions[key] = (myContentRevisions[key] ?: 0L) + 1
                _myContentStatus.value += (key to null)
                if (saved) _myFavoritePosts.value = posts else _myLikedPosts.value = posts
            }

            "Activity" -> {
                val activity = runtime.api.myActivity()
                if (!isCurrentSync(accountVersion, runtime, current)) return
                _myActivity.value = activity
            }
        }
    }

}
