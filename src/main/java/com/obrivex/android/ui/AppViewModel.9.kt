package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException

class AppViewModel : ViewModel() {
    private val accountRefreshRequests = AccountRequestGuard()


    internal fun applyDesignMockData() {
        val preview = DesignMockData
        _loggedIn.value = true
        _wovanId.value = "design-preview"
        _status.value = "设计预览"
        _profile.value = preview.profile
        _categories.value = preview.categories
        _feed.value = preview.listings
        _feedLoading.value = false
        _feedError.value = null
        feedPage = 1
        // The feed is marked ended so no further pages are requested for preview data.
        feedEnded = true

        _communityCategories.value = preview.communityCategories
        _communityPosts.value = preview.communityPosts
        _communityFeedLoading.value = false
        _communityFeedLoadingMore.value = false
        _communityFeedError.value = null
        _communityHasMore.value = false
        communityNextCursor = null

        _profileWorks.value = preview.profileWorks
        _profileWorksLoading.value = false
        _profileWorksError.value = null
        _profilePosts.value = preview.communityPosts
        _profilePostsLoading.value = false
        _profilePostsLoadingMore.value = false
        _profilePostsError.value = null
        _profilePostsHasMore.value = false
        _myFavorites.value = preview.favorites
        _myLikes.value = preview.likes
        _myActivity.value = emptyList()
        // Every content section is listed with a null status.
        _myContentStatus.value = listOf("likes", "favorites", "likedPosts", "favoritePosts", "activity")
            .associateWith { null }
        _mySocialProfile.value = UserSocialProfile(
            userId = preview.profile.id.toString(),
            username = preview.profile.username,
            nickname = preview.profile.nickname,
            avatarUrl = preview.profile.avatarUrl,
            followingCount = 0,
            followerCount = preview.profile.followerCount,
            friendCount = 0,
            followingYou = false,
            followedByYou = false,
            isFriend = false,
            bio = preview.profile.bio,
            workCount = preview.profile.workCount,
            postCount = preview.profile.postCount,
        )
        _socialUsers.value = emptyList()
        _socialUsersLoading.value = false
        _socialUsersLoadingMore.value = false
        _socialUsersError.value = null
        _socialUsersHasMore.value = false
        _authorFollowMap.value = preview.socialUsers.associateBy { it.userId }

        _directConversations.value = preview.conversations
        // first() throws if the preview has no conversations.
        _directThread.value = preview.directThreadFor(preview.conversations.first())
        _directConversationsLoading.value = false
        _directConversationsLoadingMore.value = false
        _directThreadLoading.value = false
        _directThreadLoadingOlder.value = false
        _directConversationsError.value = null
        _directThreadError.value = null
        _directConversationsHasMore.value = false
        _directThreadHasMore.value = false
        _directUnreadCount.value = preview.conversations.sumOf { it.unreadCount }
        _directPolicy.value = preview.directPolicy
        _directRealtimeState.value = preview.realtimeState

        // Each listing id maps to (liked, favorited), derived from its counts. For example, 1200
        // likes and 300 favorites gives (true, false).
        _listingActions.value = preview.listings.associate { listing ->
            listing.id to ((listing.likes > 1000L) to (listing.favorites > 500L))
        }
        _bullets.value = preview.bulletComments
    }


    /**
     * Clamps to 0..1 and only ever moves forward: after 0.6, a call with 0.4 changes nothing, and
     * 1.3 stores 1.0.
     */
    internal fun setStartupProgress(value: Float) {
        val next = value.coerceIn(0f, 1f)
        if (next > _startupProgress.value) {
            _startupProgress.value = next
        }
    }

    internal suspend fun refreshStartupAccount(rt: AppRuntime) {
        // Offline startup leaves the account snapshot untouched.
        if (!rt.isOnline) return

        // A null from the guard skips this refresh entirely.
        val request = accountRefreshRequests.begin(rt.authStore) ?: return
        refreshAccountSnapshot(rt, request)
    }

    internal suspend fun loadStartupCategories(rt: AppRuntime, forceRefresh: Boolean = false) {
        _categoriesLoading.value = true
        _categoriesError.value = null
        try {
            _categories.value = rt.api.fetchCategories(forceRefresh)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            _categoriesError.value = "分类加载失败，请重试"
        } finally {
            _categoriesLoading.value = false
        }
    }

    internal suspend fun refreshStartupFeed(rt: AppRuntime) {
        if (localPreviewContentEnabled()) {
            val categoryId = _selectedCategoryId.value
            val localItems = if (categoryId.isNullOrBlank()) {
                getLocalData().listings
            } else {
                // Filters on either the category code or the category name. If nothing matches,
                // the full local list is shown rather than an empty feed.
                getLocalData().listings.filter { it.categoryCode == categoryId || it.categoryName == categoryId }
                    .ifEmpty { getLocalData().listings }
            }
            _feed.value = localItems
            _feedLoading.value = false
            _feedError.value = null
            feedPage = 1
            feedEnded = true
            return
        }

        _feedLoading.value = true
        _feedError.value = null
        // The seed is never negative.
        storeFeedSeed = kotlin.random.Random.nextLong().coerceAtLeast(0L)
        val initialLoad = runCatching {
            loadStoreFeedWindow(rt = rt, startPage = 1)
        }
        initialLoad.getOrNull()?.let { result ->
            if (result.items.isEmpty() && localPreviewContentEnabled()) {
                applyLocalPreviewContent(includeCreator = false)
            } else {
                feedPage = result.page
                feedEnded = result.exhausted
                _feed.value = result.items
                hydrateAuthorNicknames(result.items)
            }
        }
        // Failures fall back to preview content when it is enabled, and otherwise surface as a
        // feed error message.
        initialLoad.exceptionOrNull()?.let { exception ->
            if (localPreviewContentEnabled()) {
                applyLocalPreviewContent(includeCreator = false)
            } else {
                _feedError.value = feedFailureMessage(exception)
            }
        }
        _feedLoading.value = false
    }

}
