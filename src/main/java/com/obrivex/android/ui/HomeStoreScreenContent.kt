/*
 * Builds the home store header: a top bar that switches between the selected, following and
 * recommended feeds, plus an author dropdown shown only in following mode. All state is hoisted,
 * so the composable only reads flags and calls the caller's setters and refresh lambdas. Any open
 * inline comments panel is dismissed before a feed switch or author change is applied.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obrivex.android.platform.UserSocialProfile

/**
 * The retry counters are incremented rather than set, so each retry produces a new value for the
 * caller to react to.
 */
@Composable
internal fun MainStoreScaffoldContent(
    loading: Boolean,
    feedError: String?,
    showingSelected: Boolean,
    showingFollowing: Boolean,
    onMenuClick: () -> Unit,
    vm: AppViewModel,
    refreshFollowing: () -> Unit,
    setSelectedRetry: (Int) -> Unit,
    selectedRetry: Int,
    onSearchClick: () -> Unit,
    inlineComments: RecommendationCommentsState?,
    loggedIn: Boolean,
    onRequestProtectedAction: (String) -> Unit,
    setMode: (HomeFeedMode) -> Unit,
    fullFeedLoading: Boolean,
    headerOverlay: RecommendationHeaderOverlay,
    selectedCategory: String?,
    followingAuthors: List<UserSocialProfile>,
    selectedFollowingAuthor: UserSocialProfile?,
    authorsLoading: Boolean,
    authorsError: String?,
    authorsRetry: Int,
    setAuthorsRetry: (Int) -> Unit,
    setSelectedFollowingAuthor: (UserSocialProfile?) -> Unit,
) {
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        homeStoreFeedTopBar(
            loading = loading,
            error = feedError,
            filterActive = selectedCategory != null,
            followingSelected = showingFollowing,
            onMenu = onMenuClick,
            onResetFilter = { vm.selectCategory(null) },
            onRetry = {
                when {
                    // Mode precedence decides which retry runs: the selected feed first, then the
                    // following feed, otherwise a recommended feed refresh. If both flags were
                    // true, the selected retry would win.
                    showingSelected -> setSelectedRetry(selectedRetry + 1)
                    showingFollowing -> refreshFollowing()
                    else -> vm.refreshFeed()
                }
            },
            onSearch = onSearchClick,
            // true switches to the following feed, false back to recommendations
            onSelectFeed = {
                inlineComments?.dismiss?.invoke()
                if (it && !loggedIn) {
                    // A logged-out user who taps following only gets a login prompt, and the
                    // current mode is left unchanged.
                    onRequestProtectedAction("登录后即可查看关注作品")
                } else {
                    // The refresh runs only when entering following from another mode, so tapping
                    // following again does not reload it.
                    if (it && !showingFollowing) {
                        refreshFollowing()
                    }
                    // A false value always lands on Recommended, even when coming from Selected.
                    setMode(if (it) HomeFeedMode.Following else HomeFeedMode.Recommended)
                }
            },
            loadingSurface = fullFeedLoading,
            overlay = headerOverlay,
            featuredSelected = showingSelected,
            onSelectFeatured = {
                inlineComments?.dismiss?.invoke()
                setMode(HomeFeedMode.Selected)
            },
        )

        // The author filter exists only while the following feed is shown.
        if (showingFollowing) {
            homeStoreFollowingAuthorDropdown(
                authors = followingAuthors,
                selected = selectedFollowingAuthor,
                loading = authorsLoading,
                error = authorsError,
                onRetry = { setAuthorsRetry(authorsRetry + 1) },
            ) { author ->
                inlineComments?.dismiss?.invoke()
                // Authors are compared by userId, and two nulls count as equal. Choosing the same
                // author is a no-op, while switching from an author to null (no author) sets it
                // and refreshes.
                if (author?.userId != selectedFollowingAuthor?.userId) {
                    setSelectedFollowingAuthor(author)
                    refreshFollowing()
                }
            }
        }
    }
}
