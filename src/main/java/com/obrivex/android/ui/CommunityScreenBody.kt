/*
 * Lays out the community screen as a full-size box on the app surface colour and hands every piece
 * of screen state and every callback straight to CommunityScreenBodyContent. Most state arrives as
 * State or MutableState holders rather than plain values, so each value is read wherever the
 * content reads it. The MutableState holders let the content write back into state owned by the
 * caller. The plain Boolean, Dp and list parameters are already resolved by the caller before this
 * runs.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.UserProfile

/**
 * Keeps no remembered state of its own, so everything shown comes from the parameters. The caller
 * must pass the same listState object across recompositions for the scroll position to persist,
 * because the LazyListState holds that position and lives with whoever created it.
 */
@Composable
internal fun CommunityScreenBody(
    modifier: Modifier,
    listState: LazyListState,
    bottomInset: Dp,
    visible: Boolean,
    motionActive: Boolean,
    backEnabled: Boolean,
    vm: AppViewModel,
    detailVisible: Boolean,
    workId: State<String>,
    exchangeSection: State<String>,
    selectedSort: State<CommunitySort>,
    selectedCategory: State<String>,
    appliedQuery: State<String>,
    loading: State<Boolean>,
    posts: State<List<CommunityPostSummary>>,
    error: State<String?>,
    authorFilter: State<String>,
    searchInput: MutableState<String>,
    loggedIn: State<Boolean>,
    composerVisible: MutableState<Boolean>,
    onRequestLogin: () -> Unit,
    displayedPosts: List<CommunityPostSummary>,
    onAuthorClick: (String) -> Unit,
    postType: State<CommunityPostType>,
    likesBusy: State<Set<String>>,
    loadingMore: State<Boolean>,
    hasMore: State<Boolean>,
    searchExpanded: MutableState<Boolean>,
    onOpenWork: (AppListing) -> Unit,
    enteredFromDirectory: MutableState<Boolean>,
    workPickerVisible: MutableState<Boolean>,
    categories: State<List<CommunityCategory>>,
    feedActionTarget: MutableState<CommunityPostSummary?>,
    profile: State<UserProfile?>,
    editingPostId: MutableState<String>,
) {
    // Fills the available space and paints AppPalette.surface behind the content. The background
    // comes after fillMaxSize in the chain, so the colour spans the full filled area.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(AppPalette.surface),
    ) {
        // Receives every parameter except modifier, each under its own name. The modifier is used
        // by the surrounding box, so adding a parameter means changing both signatures and this
        // call.
        CommunityScreenBodyContent(
            listState = listState,
            bottomInset = bottomInset,
            visible = visible,
            motionActive = motionActive,
            backEnabled = backEnabled,
            vm = vm,
            detailVisible = detailVisible,
            workId = workId,
            exchangeSection = exchangeSection,
            selectedSort = selectedSort,
            selectedCategory = selectedCategory,
            appliedQuery = appliedQuery,
            loading = loading,
            posts = posts,
            error = error,
            authorFilter = authorFilter,
            searchInput = searchInput,
            loggedIn = loggedIn,
            composerVisible = composerVisible,
            onRequestLogin = onRequestLogin,
            displayedPosts = displayedPosts,
            onAuthorClick = onAuthorClick,
            postType = postType,
            likesBusy = likesBusy,
            loadingMore = loadingMore,
            hasMore = hasMore,
            searchExpanded = searchExpanded,
            onOpenWork = onOpenWork,
            enteredFromDirectory = enteredFromDirectory,
            workPickerVisible = workPickerVisible,
            categories = categories,
            feedActionTarget = feedActionTarget,
            profile = profile,
            editingPostId = editingPostId,
        )
    }
}
