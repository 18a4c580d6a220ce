/*
 * The view model's flows are collected into state, and the page's own navigation is kept in local
 * flags: the counter destination, the author overlay, editing, community shortcuts, QR login and
 * settings. Inside the Box, drawing order sets stacking. The list content comes first and each
 * open page is drawn above it, so settings ends up on top of everything. mainVisible and the
 * settings flag are reported upward whenever they change. A keyed effect refreshes the account and
 * the selected tab's data whenever the tab becomes visible, comes to the foreground, changes its
 * selection or gets a profile id.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.UserActivity

/**
 * The Me tab. The list (ProfileScreenBoxContent) sits under the pages it opens: edit profile,
 * following/followers, received likes, an author's profile, the followed communities, the QR login
 * and settings. [settingsRequest] changing opens settings on [settingsPage] (the side menu's
 * 设置 entry); visibility of settings and of the main page is reported back to the scaffold.
 */
@Composable
fun ProfileScreen(
    vm: AppViewModel,
    modifier: Modifier,
    onOpenWork: (AppListing) -> Unit,
    onOpenActivity: (UserActivity) -> Unit,
    onOpenReceivedLike: (ReceivedLike) -> Unit,
    bottomInset: Dp,
    onRequestLogin: () -> Unit,
    onSearch: () -> Unit,
    onGoHome: () -> Unit,
    onGoCommunity: () -> Unit,
    onOpenWorkCommunity: (String) -> Unit,
    onOpenCreatorSection: (CreatorStudioSection) -> Unit,
    onContactUs: () -> Unit,
    settingsRequest: Long,
    settingsPage: String?,
    onSettingsVisibleChange: (Boolean) -> Unit,
    onMainPageVisibleChange: (Boolean) -> Unit,
    visible: Boolean,
    foreground: Boolean,
) {
    // Each collectAsState subscribes for as long as this screen is composed. The State objects are
    // passed down whole, so children read the current values themselves.
    val loggedIn = vm.loggedIn.collectAsState()
    val profile = vm.profile.collectAsState()
    val receivedLikeCounts = vm.receivedLikeCounts.collectAsState()
    val favorites = vm.myFavorites.collectAsState()
    val favoritePosts = vm.myFavoritePosts.collectAsState()
    val likes = vm.myLikes.collectAsState()
    val likedPosts = vm.myLikedPosts.collectAsState()
    val contentStatus = vm.myContentStatus.collectAsState()
    val activity = vm.myActivity.collectAsState()
    val works = vm.profileWorks.collectAsState()
    val worksLoading = vm.profileWorksLoading.collectAsState()
    val worksError = vm.profileWorksError.collectAsState()
    val posts = vm.profilePosts.collectAsState()
    val postsLoading = vm.profilePostsLoading.collectAsState()
    val postsLoadingMore = vm.profilePostsLoadingMore.collectAsState()
    val postsError = vm.profilePostsError.collectAsState()
    val postsHasMore = vm.profilePostsHasMore.collectAsState()

    // These overlay flags use plain remember and are lost when the activity is recreated.
    // Settings, the selected tab and the community filter use rememberSaveable and survive
    // recreation.
    val destination = remember { mutableStateOf<ProfilePartProfileDestination?>(null) }
    val authorOverlayId = remember { mutableStateOf<String?>(null) }
    val showEdit = remember { mutableStateOf(false) }
    val communityShortcutsVisible = remember { mutableStateOf(false) }
    val showQrLogin = remember { mutableStateOf(false) }
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val settingsInitialPage = remember { mutableStateOf<String?>(null) }
    val selectedTab = rememberSaveable { mutableStateOf(ProfilePartProfileTab.Works) }
    val communityType = rememberSaveable { mutableStateOf(ProfilePartProfileCollectionType.Liked) }

    // A new request from the side menu opens settings on the requested page.
    LaunchedEffect(settingsRequest) {
        // Zero counts as no request, so the first composition does not open settings. Only a
        // change to a different value restarts the effect, which means sending the same value
        // again does nothing.
        if (settingsRequest > 0L) {
            settingsInitialPage.value = settingsPage
            showSettings.value = true
        }
    }
    // This also runs once at first composition, so the scaffold learns the starting value,
    // normally false.
    LaunchedEffect(showSettings.value) { onSettingsVisibleChange(showSettings.value) }
    // The main page counts as visible only while none of these overlays is open.
    val mainVisible = !showSettings.value && destination.value == null && authorOverlayId.value == null &&
        !showEdit.value && !communityShortcutsVisible.value
    LaunchedEffect(mainVisible) { onMainPageVisibleChange(mainVisible) }
    // Each visit to the tab while signed in refreshes the account with its profile, the works and the selected collection
    // (again once the profile, which the works are read for, has loaded).
    LaunchedEffect(visible, foreground, loggedIn.value, selectedTab.value, profile.value?.id) {
        // Nothing is fetched while the tab is hidden, in the background or signed out. Any key
        // change after that, such as a tab switch, a return to the foreground or the profile id
        // arriving, runs the refresh again.
        if (!visible || !foreground || !loggedIn.value) return@LaunchedEffect
        vm.refreshAccount()
        // Only the data for the selected tab is loaded. Each collection is named by a string key
        // to syncProfileCollection.
        when (selectedTab.value) {
            ProfilePartProfileTab.Works -> vm.loadProfileWorks()
            ProfilePartProfileTab.Articles -> vm.loadProfilePosts()
            ProfilePartProfileTab.Saved -> vm.syncProfileCollection("Saved")
            ProfilePartProfileTab.Liked -> vm.syncProfileCollection("Liked")
            // communityType is read here but is not an effect key, so changing the filter alone
            // does not rerun this effect.
            ProfilePartProfileTab.Community -> vm.syncProfileCollection(
                if (communityType.value == ProfilePartProfileCollectionType.Saved) "CommunitySaved" else "CommunityLiked",
            )
            ProfilePartProfileTab.Activity -> vm.syncProfileCollection("Activity")
        }
    }

    // The content is drawn first; each overlay below it is drawn over it in source order.
    Box(modifier) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // These arguments are passed by position, so their order must match
            // ProfileScreenBoxContent's parameters. States of the same type swapped by mistake
            // would still compile. SubmissionState is built anew from creatorVerified on each
            // composition.
            ProfileScreenBoxContent(
                destination, authorOverlayId, showEdit, communityShortcutsVisible, loggedIn, profile, receivedLikeCounts,
                onRequestLogin, onSearch, showQrLogin, onOpenCreatorSection, onContactUs,
                SubmissionState(profile.value?.creatorVerified), selectedTab, favorites, favoritePosts, contentStatus,
                likes, likedPosts, onGoHome, worksLoading, works, worksError, vm, onOpenWork, postsLoading, posts,
                postsError, onGoCommunity, postsHasMore, postsLoadingMore, communityType, activity, onOpenActivity,
                bottomInset, showSettings, settingsInitialPage, onOpenWorkCommunity,
            )
        }
        // Every overlay below that needs the user reads this single snapshot of the profile.
        val me = profile.value
        when (destination.value) {
            // Following and followers need the profile. While it is null nothing is drawn, but the
            // destination stays set, so mainVisible stays false.
            ProfilePartProfileDestination.Following, ProfilePartProfileDestination.Followers -> if (me != null) {
                val followers = destination.value == ProfilePartProfileDestination.Followers
                val kind = if (followers) "followers" else "following"
                // Keyed by kind and id, the list reloads when the page switches between followers
                // and following, or when the user changes.
                LaunchedEffect(kind, me.id) { vm.loadSocialUsers(kind, me.id) }
                // The communities choice lives only inside this branch and resets to false each
                // time the page is opened again.
                val communities = remember { mutableStateOf(false) }
                FollowingPage(
                    vm = vm,
                    users = vm.socialUsers.collectAsState().value,
                    userCount = if (followers) me.followerCount else me.followingCount,
                    loading = vm.socialUsersLoading.collectAsState().value,
                    loadingMore = vm.socialUsersLoadingMore.collectAsState().value,
                    hasMore = vm.socialUsersHasMore.collectAsState().value,
                    error = vm.socialUsersError.collectAsState().value,
                    communitiesSelected = communities.value,
                    onCategory = { communities.value = it },
                    onOpenUser = { authorOverlayId.value = it.userId },
                    onOpenCommunity = onOpenWorkCommunity,
                    onRetry = { vm.loadSocialUsers(kind, me.id) },
                    onLoadMore = vm::loadMoreSocialUsers,
                    onBack = { destination.value = null },
                    bottomInset = bottomInset,
                    followers = followers,
                )
            }
            // Received likes do not depend on the profile snapshot and open even before it loads.
            ProfilePartProfileDestination.ReceivedLikes -> ReceivedLikesScreen(
                vm = vm,
                onBack = { destination.value = null },
                onOpen = onOpenReceivedLike,
                onAuthor = { authorOverlayId.value = it },
                bottomInset = bottomInset,
            )
            // Posts opens no page. During composition it switches to the Articles tab and clears
            // the destination, and the tab change then reruns the refresh effect, which loads
            // posts.
            ProfilePartProfileDestination.Posts -> {
                selectedTab.value = ProfilePartProfileTab.Articles
                destination.value = null
            }
            null -> Unit
        }
        // The author overlay can be opened from the list, from the following pages or from
        // received likes, and in each case it is drawn above them.
        authorOverlayId.value?.let { authorId ->
            CommunityAuthorProfileOverlay(
                vm = vm,
                authorId = authorId,
                onClose = { authorOverlayId.value = null },
                onRequestLogin = onRequestLogin,
                onOpenWork = onOpenWork,
                onMessage = { authorOverlayId.value = null },
            )
        }
        // Editing needs a loaded profile, which becomes the form's starting values.
        if (showEdit.value && me != null) {
            EditProfileScreen(vm = vm, initial = me, onClose = { showEdit.value = false }, active = true)
        }
        // The dialog is given a display name: the nickname, or the username when the nickname is
        // blank.
        if (showQrLogin.value && me != null) {
            QrWebLoginDialog(vm, me.nickname.ifBlank { me.username }, onOpenWork) { showQrLogin.value = false }
        }
        // Settings is drawn last and covers every other page.
        if (showSettings.value) {
            SettingsScreen(
                appViewModel = vm,
                authState = loggedIn.value,
                onLogout = { vm.logout(); showSettings.value = false },
                onBack = { showSettings.value = false },
                onOpenSystem = { showSettings.value = false; if (me != null) showEdit.value = true },
                onOpenLogin = { showSettings.value = false; onRequestLogin() },
                initialPage = settingsInitialPage.value,
            )
        }
    }
}
