package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset
import com.obrivex.android.platform.UserSocialProfile

// HomeStoreScreenBoxContent's pieces in the form it calls them: the screen's state comes in as its
// holders, so the box reads and writes the screen's own state.

/** Restarts the following feed from its first page; bumping the retry relaunches its load even on page 0. */
internal fun refreshFollowing(
    followingPage: MutableIntState,
    followingWorks: MutableState<List<AppListing>>,
    followingHasMore: MutableState<Boolean>,
    followingLoading: MutableState<Boolean>,
    followingError: MutableState<String?>,
    followingRetry: MutableIntState,
) {
    followingPage.intValue = 0
    followingWorks.value = emptyList()
    followingHasMore.value = false
    followingLoading.value = true
    followingError.value = null
    followingRetry.intValue += 1
}

/** The feed's header (MainStoreScaffoldContent) over the screen's state holders. */
@Composable
internal fun HomeStoreScreenHeaderContent(
    loading: Boolean,
    feedError: String?,
    showingFollowing: Boolean,
    onMenu: () -> Unit,
    vm: AppViewModel,
    showingSelected: Boolean,
    selectedRetry: MutableIntState,
    followingPage: MutableIntState,
    followingWorks: MutableState<List<AppListing>>,
    followingHasMore: MutableState<Boolean>,
    followingLoading: MutableState<Boolean>,
    followingError: MutableState<String?>,
    followingRetry: MutableIntState,
    onSearch: () -> Unit,
    inlineComments: RecommendationCommentsState?,
    loggedIn: State<Boolean>,
    onRequestLogin: () -> Unit,
    mode: MutableState<HomeFeedMode>,
    fullFeedLoading: Boolean,
    headerOverlay: RecommendationHeaderOverlay,
    authorsRetry: MutableIntState,
    selectedFollowingAuthor: MutableState<UserSocialProfile?>,
    selectedCategory: State<String?>,
    followingAuthors: MutableState<List<UserSocialProfile>>,
    authorsLoading: MutableState<Boolean>,
    authorsError: MutableState<String?>,
) {
    MainStoreScaffoldContent(
        loading = loading, feedError = feedError, showingSelected = showingSelected,
        showingFollowing = showingFollowing, onMenuClick = onMenu, vm = vm,
        refreshFollowing = { refreshFollowing(followingPage, followingWorks, followingHasMore, followingLoading, followingError, followingRetry) },
        setSelectedRetry = { selectedRetry.intValue = it }, selectedRetry = selectedRetry.intValue,
        onSearchClick = onSearch, inlineComments = inlineComments, loggedIn = loggedIn.value,
        onRequestProtectedAction = { requestLogin(onRequestLogin, it) }, setMode = { mode.value = it },
        fullFeedLoading = fullFeedLoading, headerOverlay = headerOverlay, selectedCategory = selectedCategory.value,
        followingAuthors = followingAuthors.value, selectedFollowingAuthor = selectedFollowingAuthor.value,
        authorsLoading = authorsLoading.value, authorsError = authorsError.value, authorsRetry = authorsRetry.intValue,
        setAuthorsRetry = { authorsRetry.intValue = it }, setSelectedFollowingAuthor = { selectedFollowingAuthor.value = it },
    )
}

/** The work's first video, if it has one. */
internal fun AppListing.homeStoreFeedPreviewVideo(): AppMediaAsset? = media.firstOrNull { it.category == AppMediaCategory.VIDEO }

/** A work near the feed's current page: its own actions and its author's follow state read ahead. */
internal fun AppViewModel.warmUpWorkPlaybackFromRecommendation(workId: String, authorId: String) {
    prefetchMyActions(workId)
    loadAuthorFollow(authorId)
}
