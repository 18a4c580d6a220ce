package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.ProfilePage
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Screen state lives in the MutableStateFlow fields below; every operation runs in an impl
 * function that receives this view model and updates those fields.
 */
class AppViewModel : ViewModel() {
    /**
     * This cursor is reset to null whenever mock content is applied.
     */
    internal var communityNextCursor: String? = null
    internal var countdownJob: Job? = null
    internal var feedEnded: Boolean = false
    /**
     * This is reset to null together with the profile-posts flags when mock content is applied.
     */
    internal var profilePostsCursor: String? = null

    // ── Feed ──────────────────────────────────────────────────────
    internal val _feed = MutableStateFlow<List<AppListing>>(emptyList())
    internal val _feedLoading = MutableStateFlow(false)
    internal val _feedError = MutableStateFlow<String?>(null)
    internal var feedPage: Int = 0
    internal val _categories = MutableStateFlow<List<Category>>(emptyList())
    internal val _selectedCategoryId = MutableStateFlow<String?>(null)

    internal val _myLikes = MutableStateFlow<List<MyActionItem>>(emptyList())
    internal val _myFavorites = MutableStateFlow<List<MyActionItem>>(emptyList())
    internal val _myActivity = MutableStateFlow<List<UserActivity>>(emptyList())
    internal val _myContentStatus = MutableStateFlow<Map<String, String?>>(emptyMap())
    internal val _creatorStudio = MutableStateFlow(CreatorStudioUiState())
    internal val _profileWorks = MutableStateFlow<List<AppListing>>(emptyList())
    internal val _profileWorksLoading = MutableStateFlow(false)
    internal val _profileWorksError = MutableStateFlow<String?>(null)
    internal val _profilePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    internal val _profilePostsLoading = MutableStateFlow(false)
    internal val _profilePostsLoadingMore = MutableStateFlow(false)
    internal val _profilePostsError = MutableStateFlow<String?>(null)
    internal val _profilePostsHasMore = MutableStateFlow(false)

    internal val _searchResults = MutableStateFlow<List<AppListing>>(emptyList())
    internal val _authorApps = MutableStateFlow<List<AppListing>>(emptyList())
    internal val _listingDetail = MutableStateFlow<AppDetail?>(null)
    internal val _bullets = MutableStateFlow<Map<String, List<BulletComment>>>(emptyMap())
    // listing id -> (liked, favorited)
    internal val _listingActions = MutableStateFlow<Map<String, Pair<Boolean, Boolean>>>(emptyMap())

    // ── Community ─────────────────────────────────────────────────
    internal val _communityCategories = MutableStateFlow<List<CommunityCategory>>(emptyList())
    internal val _communityPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    internal val _communityFeedLoading = MutableStateFlow(false)
    internal val _communityFeedLoadingMore = MutableStateFlow(false)
    internal val _communityFeedError = MutableStateFlow<String?>(null)
    internal val _communityHasMore = MutableStateFlow(false)
    fun selectCommunityCategory(category: String) = implSelectCommunityCategory(this, category)
    fun searchCommunity(query: String) = implSearchCommunity(this, query)
    fun clearCommunityFilters() = implClearCommunityFilters(this)
    internal fun designCommunityPost(postId: String): CommunityPost? = implDesignCommunityPost(this, postId)
    internal fun designCommunityComments(postId: String): List<CommunityComment> = implDesignCommunityComments(this, postId)
    fun openCommunityPost(postId: String) = implOpenCommunityPost(this, postId)
    fun closeCommunityPost() = implCloseCommunityPost(this)
    fun retryCommunityPost() = implRetryCommunityPost(this)
    fun retryCommunityComments() = implRetryCommunityComments(this)
    internal fun loadCommunityComments(postId: String, reset: Boolean) = implLoadCommunityComments(this, postId, reset)
    fun loadMoreCommunityComments() = implLoadMoreCommunityComments(this)
    internal fun refreshCommunityPostSnapshot(postId: String) = implRefreshCommunityPostSnapshot(this, postId)
    fun newCommunityRequestKey(scope: String): String = implNewCommunityRequestKey(this, scope)
    fun newContentReportRequestKey(): String = implNewContentReportRequestKey(this)
    fun openContentReport(target: ContentReportTarget): Boolean = implOpenContentReport(this, target)
    fun dismissContentReport() = implDismissContentReport(this)
    /**
     * idempotencyKey has no default and must be passed by the caller. onDone defaults to a no-op,
     * so callers may ignore the result.
     */
    fun submitCommunityComment(
        postId: String,
        content: String,
        parentId: String? = null,
        idempotencyKey: String,
        onDone: (CommunitySubmission, String?) -> Unit = { _, _ -> },
    ) = implSubmitCommunityComment(this, postId, content, parentId, idempotencyKey, onDone)
    fun toggleCommunityPostInteraction(
        postId: String,
        kind: CommunityInteractionKind,
        onDone: (Boolean, Boolean, String?) -> Unit = { _, _, _ -> },
    ) = implToggleCommunityPostInteraction(this, postId, kind, onDone)
    fun deleteCommunityPost(postId: String, onDone: (Boolean, String?) -> Unit = { _, _ -> }) =
        implDeleteCommunityPost(this, postId, onDone)
    fun deleteCommunityComment(postId: String, commentId: String, onDone: (Boolean, String?) -> Unit = { _, _ -> }) =
        implDeleteCommunityComment(this, postId, commentId, onDone)

    // ── Profile search/counts/follow ──────────────────────────────
    // (searchStore is defined in the social-graph section below.)
    /** Loads the signed-in user's own works. */
    fun loadProfileWorks() = implLoadProfileWorks(this)

    /** 加载我发布的帖子；reset=false 时加载下一页。 */
    fun loadProfilePosts(reset: Boolean = true) = implLoadProfilePosts(this, reset)

    // ── Social graph ──────────────────────────────────────────────
    fun searchStore(q: String) = implSearchStore(this, q)

    /** Authors I follow. */
    suspend fun followingAuthors(): List<UserSocialProfile> = implFollowingAuthors(this)

    /** Works published by a followed author. */
    suspend fun followingWorks(authorId: String?, limit: Int): ProfilePage<AppListing> = implFollowingWorks(this, authorId, limit)

    /** Author detail app list. */
    fun loadAuthorApps(authorId: String) = implLoadAuthorApps(this, authorId)

    /**
     * onDone defaults to a no-op. Its two Boolean arguments come from implToggleAuthorFollow.
     */
    fun toggleAuthorFollow(authorId: String, onDone: (Boolean, Boolean) -> Unit = { _, _ -> }) =
        implToggleAuthorFollow(this, authorId, onDone)

    /** Author detail page: loads the follow state of the author. */
    fun loadAuthorFollow(authorId: String) = implLoadAuthorFollow(this, authorId)

    /**
     * This is the feed-side counterpart of toggleAuthorFollow and has the same default no-op
     * callback.
     */
    fun toggleFeedAuthorFollow(authorId: String, onDone: (Boolean, Boolean) -> Unit = { _, _ -> }) =
        implToggleFeedAuthorFollow(this, authorId, onDone)

    /**
     * This suspends. The version is passed unchanged to implApplyRemoteAuthorFollow together with
     * the runtime.
     */
    internal suspend fun applyRemoteAuthorFollow(
        rt: AppRuntime,
        profile: UserSocialProfile,
        version: Long,
    ) {
        implApplyRemoteAuthorFollow(this, rt, profile, version)
    }

    /** Loads the follows / followers users list. */
    fun loadSocialUsers(kind: String, userId: String, reset: Boolean = true) =
        implLoadSocialUsers(this, kind, userId, reset)

    fun loadMoreSocialUsers() = implLoadMoreSocialUsers(this)

    /** Local-preview side of [applyRemoteAuthorFollow]. */
    internal fun applyLocalAuthorFollow(profile: UserSocialProfile) = implApplyLocalAuthorFollow(this, profile)

    /** Whether the design mock data is enabled. */
    internal fun localPreviewContentEnabled(): Boolean = DesignMockData.enabled

    /** Convenience alias of [localPreviewContentEnabled]. */
    internal fun localContentEnabled(): Boolean = localPreviewContentEnabled()

    /** The design mock data as local data source. */
    internal val localData: LocalDemoDataSource
        get() = DesignMockData

    /**
     * This resolves to DesignMockData.enabled, the same as localPreviewContentEnabled and
     * localContentEnabled.
     */
    internal fun localAccountContentEnabled(): Boolean = localContentEnabled()

    /**
     * This is read on every access, so it follows DesignMockData.enabled rather than caching it.
     */
    val localPreviewContentActive: Boolean get() = localPreviewContentEnabled()

    /**
     * Finds an already loaded listing: feed, profile works, search results,
     * author apps, then the open detail.
     */
    internal fun knownListing(listingId: String): AppListing? =
        _feed.value.firstOrNull { it.id == listingId }
            ?: _profileWorks.value.firstOrNull { it.id == listingId }
            ?: _searchResults.value.firstOrNull { it.id == listingId }
            ?: _authorApps.value.firstOrNull { it.id == listingId }
            ?: _listingDetail.value?.listing?.takeIf { it.id == listingId }

    /** Fills the feed, community, profile and account flows with design mock data. */
    internal fun applyLocalPreviewContent(includeCreator: Boolean = true) {
        // A null or blank selection counts as "all categories". The filter matches either the
        // category code or the display name.
        val selectedCategory = _selectedCategoryId.value
        _categories.value = DesignMockData.categories
        // Filter by the selected category; fall back to all listings when nothing matches.
        _feed.value = if (!selectedCategory.isNullOrBlank()) {
            DesignMockData.listings
                .filter { it.categoryCode == selectedCategory || it.categoryName == selectedCategory }
                .ifEmpty { DesignMockData.listings }
        } else {
            DesignMockData.listings
        }
        // Errors and loading flags are cleared along with the data so the UI does not show a stale
        // error or spinner over mock content.
        _feedError.value = null
        _feedLoading.value = false
        // Page 1 with feedEnded set marks the mock feed as complete, so paging does not try to
        // load beyond it.
        feedPage = 1
        feedEnded = true
        _communityCategories.value = DesignMockData.communityCategories
        _communityPosts.value = DesignMockData.communityPosts
        _communityFeedError.value = null
        _communityFeedLoading.value = false
        _communityFeedLoadingMore.value = false
        // No more pages and a null cursor: load-more has nothing to continue from while mock posts
        // are shown.
        _communityHasMore.value = false
        communityNextCursor = null
        _profileWorks.value = DesignMockData.profileWorks
        _profileWorksError.value = null
        _profileWorksLoading.value = false
        // Profile posts reuse the community mock posts, not a separate list.
        _profilePosts.value = DesignMockData.communityPosts
        _profilePostsError.value = null
        _profilePostsLoading.value = false
        _profilePostsLoadingMore.value = false
        // Same as the community feed: the mock profile posts are a single, final page.
        _profilePostsHasMore.value = false
        profilePostsCursor = null
        _myFavorites.value = DesignMockData.favorites
        _myLikes.value = DesignMockData.likes
        // Activity stays empty even though likes and favorites are filled.
        _myActivity.value = emptyList()
        // Every listed section gets an entry whose value is null, so every key is present rather
        // than absent.
        _myContentStatus.value = listOf("likes", "favorites", "likedPosts", "favoritePosts", "activity")
            .associateWith { null }
        // Derives (liked, favorited) from the counts, with strict comparisons. Example: 1500 likes
        // and 200 favorites give (true, false); exactly 1000 likes still counts as not liked.
        _listingActions.value = DesignMockData.listings.associate { listing ->
            listing.id to ((listing.likes > 1000L) to (listing.favorites > 500L))
        }
        _bullets.value = DesignMockData.bulletComments
        // With includeCreator false, the creator studio state is left exactly as it was. Otherwise
        // copy keeps its other fields, clears both loading flags, and replaces sectionErrors with
        // this single entry.
        if (includeCreator) {
            _creatorStudio.value = _creatorStudio.value.copy(
                loading = false,
                refreshing = false,
                sectionErrors = mapOf(
                    "\u521b\u4f5c\u8005\u4e2d\u5fc3" to
                        "\u521b\u4f5c\u8005\u4e2d\u5fc3\u4ec5\u5c55\u793a\u540e\u7aef\u771f\u5b9e\u6570\u636e\uff0c\u8bf7\u767b\u5f55\u5e76\u540c\u6b65\u540e\u67e5\u770b",
                ),
            )
        }
    }

}
