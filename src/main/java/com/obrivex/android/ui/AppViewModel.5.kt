package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.AccountSecurity
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.DirectMessageConversation
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.SkuItem
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    // ─── Feed ────────────────────────────────────────────────────────────────
    private val _feed = MutableStateFlow<List<AppListing>>(emptyList())
    private var feedEnded = false
    private var runtime: AppRuntime? = null
    private val homeWorkNavigation = HomeWorkNavigationController()
    private var homeWorkOpenSequence = 0L
    private val _homeWorkOpenTarget = MutableStateFlow<HomeWorkOpenTarget?>(null)
    internal val _pendingWorkDeepLink = MutableStateFlow<String?>(null)
    val pendingWorkDeepLink: StateFlow<String?> = _pendingWorkDeepLink

    fun receivePendingWorkDeepLink(slug: String) {
        // Blank slugs are dropped and others are trimmed. A newer slug overwrites one that has not
        // been consumed yet.
        if (slug.isNotBlank()) _pendingWorkDeepLink.value = slug.trim()
    }

    fun consumePendingWorkDeepLink() {
        _pendingWorkDeepLink.value = null
    }

    fun requestOpenWorkInHome(listing: AppListing, startFullscreen: Boolean = false) {
        // A listing with a blank id is ignored and leaves the current target untouched.
        if (listing.id.isBlank()) return
        // Navigation is reset to this listing's detail before the target is published, so
        // observers see a consistent stack.
        homeWorkNavigation.resetToDetail(listing)
        // Each request gets a fresh id, even for the same listing, so consumeHomeWorkOpenTarget
        // can tell this request apart from earlier ones.
        homeWorkOpenSequence += 1
        _homeWorkOpenTarget.value = HomeWorkOpenTarget(
            homeWorkOpenSequence,
            listing,
            startFullscreen,
        )
    }

    /**
     * Clears only when the id still matches, so a newer request posted after the caller read this
     * one is not wiped out.
     */
    fun consumeHomeWorkOpenTarget(requestId: Long) {
        val current = _homeWorkOpenTarget.value
        if (current?.requestId == requestId) _homeWorkOpenTarget.value = null
    }

    // ─── Categories ──────────────────────────────────────────────────────────
    internal val _categories = MutableStateFlow<List<Category>>(emptyList())
    internal val _categoriesLoading = MutableStateFlow(false)
    internal val _categoriesError = MutableStateFlow("")
    val categories: StateFlow<List<Category>> = _categories
    val categoriesLoading: StateFlow<Boolean> = _categoriesLoading
    val categoriesError: StateFlow<String> = _categoriesError

    // ─── Selected category ──────────────────────────────────────────────────
    internal val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId

    internal fun loadCategories() {
        reloadCategories()
    }

    fun reloadCategories() {
        // Does nothing until a runtime has been set.
        val rt = runtime ?: return
        // Skips while the loading flag is already up. Every reload that passes is forced, never
        // cache-only.
        if (_categoriesLoading.value) return
        viewModelScope.launch {
            loadStartupCategories(rt, forceRefresh = true)
        }
    }

    fun selectCategory(id: String?) {
        // Reselecting the current id, null included, only refreshes, keeping the feed visible and
        // its end state.
        if (_selectedCategoryId.value == id) {
            refreshFeed()
            return
        }
        _selectedCategoryId.value = id
        // A new category empties the feed and clears the end flag before refreshing, so paging
        // starts over and old items never mix in.
        _feed.value = emptyList()
        feedEnded = false
        refreshFeed()
    }

    // ─── My content ──────────────────────────────────────────────────────────
    internal val _myLikes = MutableStateFlow<List<MyActionItem>>(emptyList())
    internal val _myFavorites = MutableStateFlow<List<MyActionItem>>(emptyList())
    internal val _myLikedPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    internal val _myFavoritePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    internal val _myActivity = MutableStateFlow<List<UserActivity>>(emptyList())
    internal val _myContentStatus = MutableStateFlow<Map<String, String>>(emptyMap())
    val myLikes: StateFlow<List<MyActionItem>> = _myLikes
    val myFavorites: StateFlow<List<MyActionItem>> = _myFavorites
    val myLikedPosts: StateFlow<List<CommunityPostSummary>> = _myLikedPosts
    val myFavoritePosts: StateFlow<List<CommunityPostSummary>> = _myFavoritePosts
    val myActivity: StateFlow<List<UserActivity>> = _myActivity
    val myContentStatus: StateFlow<Map<String, String>> = _myContentStatus
    /**
     * A plain map, not a flow, so writes here never notify observers.
     */
    internal val myContentRevisions = mutableMapOf<String, Long>()
    internal val _mySocialProfile = MutableStateFlow(UserSocialProfile())
    val mySocialProfile: StateFlow<UserSocialProfile> = _mySocialProfile
    internal val _socialUsers = MutableStateFlow<List<UserSocialProfile>>(emptyList())
    val socialUsers: StateFlow<List<UserSocialProfile>> = _socialUsers
    internal val _socialUsersLoading = MutableStateFlow(false)
    val socialUsersLoading: StateFlow<Boolean> = _socialUsersLoading
    internal val _socialUsersLoadingMore = MutableStateFlow(false)
    val socialUsersLoadingMore: StateFlow<Boolean> = _socialUsersLoadingMore
    internal val _socialUsersError = MutableStateFlow("")
    val socialUsersError: StateFlow<String> = _socialUsersError
    internal val _socialUsersHasMore = MutableStateFlow(false)
    val socialUsersHasMore: StateFlow<Boolean> = _socialUsersHasMore

    internal var socialUsersCursor: String? = null
    /**
     * Starts with connections. The owner id starts empty and the cursor starts null.
     */
    internal var socialUsersKind: String = "connections"
    internal var socialUsersOwnerId: String = ""
    internal var socialUsersGeneration = 0L

    // ─── Account security ────────────────────────────────────────────────────
    internal val _accountSecurity = MutableStateFlow(AccountSecurity())
    internal val _accountSecurityLoading = MutableStateFlow(false)
    internal val _accountSecurityError = MutableStateFlow("")
    internal val _accountSecurityActionBusy = MutableStateFlow(false)
    val accountSecurity: StateFlow<AccountSecurity> = _accountSecurity
    val accountSecurityLoading: StateFlow<Boolean> = _accountSecurityLoading
    val accountSecurityError: StateFlow<String> = _accountSecurityError
    val accountSecurityActionBusy: StateFlow<Boolean> = _accountSecurityActionBusy

    // ─── SKUs ────────────────────────────────────────────────────────────────
    internal val _skus = MutableStateFlow<List<SkuItem>>(emptyList())
    val skus: StateFlow<List<SkuItem>> = _skus

    internal val _creatorStudio = MutableStateFlow(CreatorStudioUiState())
    val creatorStudio: StateFlow<CreatorStudioUiState> = _creatorStudio

    internal val _systemMessages = MutableStateFlow<List<SystemMessage>>(emptyList())
    val systemMessages: StateFlow<List<SystemMessage>> = _systemMessages
    internal val _systemMessagesLoading = MutableStateFlow(false)
    val systemMessagesLoading: StateFlow<Boolean> = _systemMessagesLoading
    internal val _systemMessagesError = MutableStateFlow("")
    val systemMessagesError: StateFlow<String> = _systemMessagesError
    internal val _notificationUnreadCount = MutableStateFlow(0L)
    val notificationUnreadCount: StateFlow<Long> = _notificationUnreadCount
    internal val _receivedLikeCounts = MutableStateFlow(ReceivedLikeCounts())
    val receivedLikeCounts: StateFlow<ReceivedLikeCounts> = _receivedLikeCounts
    internal val _directConversations = MutableStateFlow<List<DirectMessageConversation>>(emptyList())
    val directConversations: StateFlow<List<DirectMessageConversation>> = _directConversations
    internal val _directConversationsLoading = MutableStateFlow(false)
    val directConversationsLoading: StateFlow<Boolean> = _directConversationsLoading
    internal val _directConversationsLoadingMore = MutableStateFlow(false)
    val directConversationsLoadingMore: StateFlow<Boolean> = _directConversationsLoadingMore
    internal val _directConversationsError = MutableStateFlow("")
    val directConversationsError: StateFlow<String> = _directConversationsError
    internal val _directConversationsHasMore = MutableStateFlow(false)

    internal var creatorStudioRefreshGeneration = 0L
    internal var creatorStudioDetailGeneration = 0L
    internal var creatorStudioVisible = false

    fun recordTaojinSession(sessionId: String) {
        val rt = runtime ?: return
        // Nothing is recorded without a runtime or while offline, and the session is not queued
        // for later.
        if (!rt.isOnline()) return
        // The account version is read before launching, so the task gets the version from the time
        // of the request, not from when it runs.
        val version = rt.authStore.accountVersion
        viewModelScope.launch {
            recordTaojinSessionTask(rt, version, sessionId)
        }
    }
}
