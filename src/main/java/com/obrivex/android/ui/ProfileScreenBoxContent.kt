/*
 * Builds the profile tab's scrolling list from state owned by the caller and by the view model.
 * ProfileScreenBoxContent first sizes the column from the window's constraints. It then emits the
 * header, the quick actions, and either the collection tabs (signed in) or a sign-in prompt. After
 * that comes the section for the selected tab, chosen from its loading, error, empty or loaded
 * state, and finally the membership card and a bottom spacer. The small LazyListScope helpers wrap
 * each row in a full-width box so the cards line up. While its flag is set, a community shortcut
 * directory is drawn over the list.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.collectAsState

import androidx.compose.runtime.remember

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile

/** A list item inside the profile's card column; horizontal padding lines it up with the cards. */
internal fun LazyListScope.profileCardItem(key: Any? = null, horizontalPadding: Boolean = false, content: @Composable () -> Unit) {
    // A null key leaves Compose to key the item by position; keys given here must not clash with
    // any other key in the same LazyColumn.
    item(key = key) {
        androidx.compose.foundation.layout.Box(Modifier.fillMaxWidth().padding(horizontal = if (horizontalPadding) 16.dp else 0.dp)) { content() }
    }
}

/**
 * Unlike profileCardItem, every row is padded by 16dp. The key function must give distinct values
 * across the whole list, because a LazyColumn rejects duplicate keys.
 */
internal fun <T> LazyListScope.profileCardRows(items: List<T>, key: (T) -> Any, item: @Composable (T) -> Unit) {
    items(items, key = key) { row -> androidx.compose.foundation.layout.Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { item(row) } }
}

/** A failed section's message with a retry; loading and loaded sections show nothing here. */
internal fun LazyListScope.ProfilePartProfileContentNotice(status: Map<String, String?>, key: String, action: () -> Unit) {
    // A missing key or a null value means loading or loaded, so no item is emitted. For example,
    // {"likes" to "timeout"} with key "likes" adds one item keyed "notice-likes" showing
    // "timeout".
    val message = status[key] ?: return
    profileCardItem(key = "notice-$key") {
        ProfilePartProfileEmptyState(Icons.Default.ErrorOutline, "加载失败", message, "重试", action, true)
    }
}

/** The day an activity belongs to ("2026-01-02"). */
internal fun ProfilePartProfileActivityDate(value: String): String = value.take(10)

@Composable
private fun ProfileLoading() {
    // A centered spinner used by every section's first load and by the posts footer while more are
    // loading.
    androidx.compose.foundation.layout.Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/**
 * The Me tab's list, inside a BoxWithConstraints: the header, the quick actions, the collection
 * tabs (or the sign-in prompt) and the selected collection.
 */
@Composable
internal fun BoxWithConstraintsScope.ProfileScreenBoxContent(
    destination: MutableState<ProfilePartProfileDestination?>,
    authorOverlayId: MutableState<String?>,
    showEdit: MutableState<Boolean>,
    communityShortcutsVisible: MutableState<Boolean>,
    loggedIn: State<Boolean>,
    profile: State<UserProfile?>,
    receivedLikeCounts: State<ReceivedLikeCounts?>,
    onRequestLogin: () -> Unit,
    onSearch: () -> Unit,
    showQrLogin: MutableState<Boolean>,
    onOpenCreatorSection: (CreatorStudioSection) -> Unit,
    onContactUs: () -> Unit,
    submission: SubmissionState,
    selectedTab: MutableState<ProfilePartProfileTab>,
    favorites: State<List<MyActionItem>>,
    favoritePosts: State<List<CommunityPostSummary>>,
    contentStatus: State<Map<String, String?>>,
    likes: State<List<MyActionItem>>,
    likedPosts: State<List<CommunityPostSummary>>,
    onGoHome: () -> Unit,
    worksLoading: State<Boolean>,
    works: State<List<AppListing>>,
    worksError: State<String?>,
    vm: AppViewModel,
    onOpenWork: (AppListing) -> Unit,
    postsLoading: State<Boolean>,
    posts: State<List<CommunityPostSummary>>,
    postsError: State<String?>,
    onGoCommunity: () -> Unit,
    postsHasMore: State<Boolean>,
    postsLoadingMore: State<Boolean>,
    communityType: MutableState<ProfilePartProfileCollectionType>,
    activity: State<List<UserActivity>>,
    onOpenActivity: (UserActivity) -> Unit,
    bottomInset: Dp,
    showSettings: MutableState<Boolean>,
    settingsInitialPage: MutableState<String?>,
    onOpenWorkCommunity: (String) -> Unit,
) {
    // The three window checks are separate calls on the same maxWidth and maxHeight, so both
    // tablet flags decide the width and the phone flag only reaches the header.
    val isTabletLandscape = isTabletLandscapeWindow(maxWidth, maxHeight)
    val isTabletPortrait = isTabletPortraitWindow(maxWidth, maxHeight)
    val isPhoneLandscape = isPhoneLandscapeWindow(maxWidth, maxHeight)
    // Despite its name this is a maximum width, wider or narrower depending on the tablet
    // orientation.
    val widePadding = if (isTabletLandscape) TabletLandscapeContentMaxWidth else TabletPortraitContentMaxWidth
    // On tablets the list is centered at the top and capped at that width; on phones it fills the
    // box.
    val modifier = if (isTabletLandscape || isTabletPortrait) {
        Modifier.align(Alignment.TopCenter).widthIn(max = widePadding).fillMaxWidth().fillMaxHeight()
    } else {
        Modifier.fillMaxSize()
    }
    // Remembered so the directory state survives recompositions; the same instance is shared by
    // the quick actions and the overlay at the bottom.
    val shortcutDirectory = remember { WorkCommunityDirectoryState() }
    // Collected here because the membership card near the end of the list reads both values.
    val balance = vm.balance.collectAsState()
    val usage = vm.usage.collectAsState()
    LazyColumn(modifier) {
        item {
            // ProfileScreenItemContent returns a composable lambda, which is invoked with this
            // item's scope.
            ProfileScreenItemContent(
                onRequestLogin, onSearch, loggedIn, showQrLogin, destination, profile, showEdit, isPhoneLandscape,
                showSettings, authorOverlayId, communityShortcutsVisible, receivedLikeCounts, settingsInitialPage,
            )(this)
        }
        item {
            QuickActionsItem(loggedIn, onOpenCreatorSection, onRequestLogin, shortcutDirectory, communityShortcutsVisible, onContactUs, submission, profile)(this)
        }
        // The signed-out branch adds two items, and only the prompt gets the card padding.
        if (loggedIn.value) {
            profileCardItem(horizontalPadding = true) {
                ProfileCollectionTabs(selectedTab, profile, favorites, favoritePosts, contentStatus, likes, likedPosts)
            }
        } else {
            profileCardItem(horizontalPadding = true) { SignInPrompt(onRequestLogin, selectedTab) }
            profileCardItem { SignInFooter(onRequestLogin, onGoHome) }
        }
        when (selectedTab.value) {
            ProfilePartProfileTab.Works -> when {
                !loggedIn.value -> Unit
                // Loading is checked before the error, so a reload with a stale error still shows
                // the spinner. Once works exist, neither state hides them.
                worksLoading.value && works.value.isEmpty() -> profileCardItem { ProfileLoading() }
                worksError.value != null && works.value.isEmpty() -> profileCardItem { WorksErrorContent(vm, worksError) }
                works.value.isEmpty() -> profileCardItem {
                    ProfilePartProfileEmptyState(Icons.Default.Storefront, "还没有公开作品", "在创作者中心发布作品并通过审核后，会出现在这里。", "", {})
                }
                else -> {
                    val workItems = works.value
                    // Items are indexed but keyed by work id, so rows keep their state when the
                    // list shifts.
                    items(workItems.size, key = { workItems[it].id }) { index ->
                        androidx.compose.foundation.layout.Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { ProfileWorksItemContent(workItems, onOpenWork)(this@items, index) }
                    }
                    // A null workCount counts as 0. If the profile reports 12 works and 6 are
                    // loaded, a link reading "查看全部 12 个作品" opens the creator section.
                    if ((profile.value?.workCount ?: 0L) > works.value.size) {
                        profileCardItem { TextButton(onClick = { onOpenCreatorSection(CreatorStudioSection.Works) }) { Text("查看全部 ${profile.value?.workCount} 个作品") } }
                    }
                }
            }
            ProfilePartProfileTab.Articles -> when {
                // Unlike Works, which shows nothing when signed out, this tab shows its own
                // sign-in empty state.
                !loggedIn.value -> profileCardItem { ProfileScreenLoggedOutPostsEmpty(onRequestLogin)() }
                postsLoading.value && posts.value.isEmpty() -> profileCardItem { ProfileLoading() }
                postsError.value != null && posts.value.isEmpty() -> profileCardItem { ProfileScreenPostsError(vm, postsError)() }
                posts.value.isEmpty() -> profileCardItem { ProfileScreenPostsEmptyCommunity(onGoCommunity)() }
                else -> {
                    profileCardRows(posts.value, key = { "profile-post-${it.id}" }) { post -> ProfilePostRow(post, onGoCommunity) }
                    // The footer appears while there is an error, more pages, or a page in flight.
                    // The spinner wins over the button, and the button reads as a retry when an
                    // error is set. Either way it asks the view model for the next page without a
                    // reset.
                    if (postsError.value != null || postsHasMore.value || postsLoadingMore.value) {
                        profileCardItem {
                            if (postsLoadingMore.value) ProfileLoading()
                            else TextButton(onClick = { vm.loadProfilePosts(reset = false) }) { Text(if (postsError.value != null) "加载失败，点此重试" else "加载更多") }
                        }
                    }
                }
            }
            // Three tabs share one path. Saved uses favorites, Liked uses likes, and Community
            // picks by communityType. For example, Community with type Liked gives usingSavedType
            // false, the noun "点赞", the key "likedPosts" and the likedPosts list.
            ProfilePartProfileTab.Saved, ProfilePartProfileTab.Liked, ProfilePartProfileTab.Community -> {
                val isCommunityTab = selectedTab.value == ProfilePartProfileTab.Community
                val usingSavedType = selectedTab.value == ProfilePartProfileTab.Saved ||
                    (isCommunityTab && communityType.value == ProfilePartProfileCollectionType.Saved)
                val noun = if (usingSavedType) "收藏" else if (isCommunityTab) "点赞" else "点金"
                // Both lists are picked up front: actions serve the Saved and Liked tabs, and
                // collectionPosts serve Community.
                val actions = if (usingSavedType) favorites.value else likes.value
                val collectionPosts = if (usingSavedType) favoritePosts.value else likedPosts.value
                if (isCommunityTab) {
                    profileCardItem { CollectionFilterItem(communityType, likedPosts, contentStatus, favoritePosts)() }
                }
                // This key names the entry in the status map and is also what the retry sends back
                // to the view model, so the two must match.
                val contentKey = if (!isCommunityTab) {
                    if (usingSavedType) "favorites" else "likes"
                } else {
                    if (usingSavedType) "favoritePosts" else "likedPosts"
                }
                ProfilePartProfileContentNotice(contentStatus.value, contentKey) { vm.retryProfileContent(contentKey) }
                if (!isCommunityTab) {
                    // The empty state waits for contentReady, so a list that is still loading or
                    // has failed does not also claim to be empty.
                    if (actions.isEmpty() && contentReady(contentStatus, contentKey)) {
                        profileCardItem { EmptyPostsState(noun, onSearch)() }
                    }
                    // Items are paired into rows of two; five items give rows of 2, 2 and 1. Each
                    // row is keyed by its first listingId, so those ids must differ between rows.
                    profileCardRows(actions.chunked(2), key = { row -> "collection-row-${row.first().listingId}" }) { row ->
                        ProfileWorkRow { listing -> onOpenWork(listing) }(row)
                    }
                } else {
                    if (collectionPosts.isEmpty() && contentReady(contentStatus, contentKey)) {
                        profileCardItem { ProfileForumEmptyState(noun, onGoCommunity)() }
                    }
                    profileCardRows(collectionPosts, key = { "collection-post-${it.id}" }) { post -> SavedPostItem(vm, onGoCommunity)(post) }
                }
            }
            ProfilePartProfileTab.Activity -> {
                ProfilePartProfileContentNotice(contentStatus.value, "activity") { vm.retryProfileContent("activity") }
                // The failure notice above and this empty state depend on the same status entry.
                if (activity.value.isEmpty() && contentReady(contentStatus, "activity")) {
                    profileCardItem { FavoriteEmptyState(onSearch)() }
                }
                if (activity.value.isNotEmpty()) {
                    profileCardItem { Text("最近动态", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontSize = 15.sp, color = conceptInk) }
                    // groupBy keeps the order in which each date first appears, so the date
                    // headers follow the order of the incoming activity list.
                    activity.value.groupBy { ProfilePartProfileActivityDate(it.createdAt) }.forEach { (date, items) ->
                        profileCardItem(key = "activity-date-$date") {
                            Text(date, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), fontSize = 12.sp, color = creatorMuted)
                        }
                        // The key joins four fields, because one target can carry several actions.
                        // Two entries equal in all four would clash.
                        profileCardRows(items, key = { "${it.kind}-${it.targetId}-${it.createdAt}-${it.action}" }) { item ->
                            ActivityRow(item, onOpenActivity, works, likes, favorites)
                        }
                    }
                }
            }
        }
        // Shown whether or not the user is signed in; the card's content gets the login state and
        // the collected balance and usage.
        profileCardItem(key = "membership", horizontalPadding = true) {
            PremiumCard(Modifier.fillMaxWidth()) {
                PremiumCardDetailsContent(loggedIn.value, onRequestLogin, balance, usage)
            }
        }
        // Reserves the bottom inset so the last card can scroll clear of it.
        item { BottomSpacer(bottomInset) }
    }
    // The quick action's shortcut sheet: the followed works' communities over the list.
    if (communityShortcutsVisible.value) {
        // Registered only while the overlay is shown, so back closes the directory instead of
        // leaving the screen.
        PlatformBackHandler(true) { communityShortcutsVisible.value = false }
        // A null choice is ignored; a chosen work opens its community by id, and closing is left
        // to onBack.
        WorkCommunityDirectory(vm, shortcutDirectory, bottomInset = bottomInset, onChoose = { it?.let { work -> onOpenWorkCommunity(work.id) } }, onBack = { communityShortcutsVisible.value = false })
    }
}

/** One community post of a profile list: title and excerpt; opening it goes to the community. */
@Composable
internal fun ProfilePostRow(post: CommunityPostSummary, onGoCommunity: () -> Unit) {
    // The whole row is one button. It calls onGoCommunity without the post, so every row leads to
    // the same place. The title is cut to one line and the excerpt to two.
    TextButton(onClick = onGoCommunity, modifier = Modifier.fillMaxWidth()) {
        androidx.compose.foundation.layout.Column(Modifier.fillMaxWidth()) {
            Text(post.title, color = conceptInk, fontSize = 15.sp, maxLines = 1)
            Text(post.excerpt, color = creatorMuted, fontSize = 13.sp, maxLines = 2)
        }
    }
}
