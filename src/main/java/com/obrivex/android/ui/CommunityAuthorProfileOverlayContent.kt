package com.obrivex.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserSocialProfile

@Composable
internal fun CommunityAuthorProfileOverlayContent(
    authorId: String,
    authorName: String,
    authorHandle: String,
    avatarUrl: String?,
    bannerUrl: String?,
    bio: String,
    profile: UserSocialProfile,
    receivedLikes: Long?,
    loading: State<Boolean>,
    isOwnProfile: Boolean,
    loggedIn: State<Boolean>,
    following: Boolean,
    mutual: Boolean,
    followBusy: MutableState<Boolean>,
    onClose: () -> Unit,
    onMessage: () -> Unit,
    vm: AppViewModel,
    onRequestLogin: () -> Unit,
    profileUnavailable: Boolean,
    content: PublicAuthorContentState,
    apps: List<AppListing>,
    error: State<String?>,
    onOpenWork: (AppListing) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        item(key = "author_header") {
            AuthorHeaderSection(
                authorId = authorId,
                authorName = authorName,
                authorHandle = authorHandle,
                avatarUrl = avatarUrl,
                bannerUrl = bannerUrl,
                bio = bio,
                profile = profile,
                receivedLikes = receivedLikes,
                loading = loading.value,
                isOwnProfile = isOwnProfile,
                loggedIn = loggedIn.value,
                following = following,
                mutual = mutual,
                followBusy = followBusy.value,
                onClose = onClose,
                onMessage = onMessage,
                onFollowToggle = {
                    if (isOwnProfile) return@AuthorHeaderSection
                    if (!loggedIn.value) {
                        // A logged-out tap goes to login instead of following, and followBusy is
                        // never set on this path.
                        onRequestLogin()
                        return@AuthorHeaderSection
                    }
                    followBusy.value = true
                    vm.toggleAuthorFollow(
                        authorId = authorId,
                        authorName = authorName,
                        authorHandle = authorHandle,
                        shouldFollow = !following,
                    ) { success ->
                        followBusy.value = false
                        // Only a successful toggle forces a social-state reload with
                        // relationships. A failed one just clears the busy flag, so following and
                        // mutual stay at their old values.
                        if (success) {
                            vm.loadProfileSocialState(force = true, includeRelationships = true)
                        }
                    }
                },
            )
        }
        if (profileUnavailable) {
            item(key = "author_profile_warning") {
                AuthorProfileWarning(vm = vm, authorId = authorId)
            }
        }
        item(key = "author_works_title") {
            AuthorWorksTitle(content = content, profile = profile, apps = apps, loading = loading.value)
        }
        when {
            // Branch order matters. The posts tab wins over every works state. While loading with
            // no apps, the spinner shows even if an old error is still set.
            content.postsSelected -> {
                publicAuthorPosts(
                    state = content,
                    vm = vm,
                )
            }
            loading.value && apps.isEmpty() -> {
                item(key = "author_works_loading") {
                    AuthorWorksLoading()
                }
            }
            // An error replaces the list only when there are no apps to show. With apps present,
            // it is shown after them instead.
            error.value != null && apps.isEmpty() -> {
                item(key = "author_works_error") {
                    AuthorWorksError(
                        message = error.value.orEmpty(),
                        onRetry = { vm.loadAuthorApps(authorId) },
                    )
                }
            }
            apps.isEmpty() -> {
                item(key = "author_works_empty") {
                    AuthorWorksEmpty()
                }
            }
            else -> {
                // Keys are prefixed so a work can never collide with the fixed section keys.
                // Listing ids must be unique, since LazyColumn rejects duplicate keys.
                items(
                    apps,
                    key = { "author_work_${it.id}" },
                ) { listing ->
                    ProfilePartProfileListingCard(listing, onOpenWork)
                }
                // Show inline error when loading failed but we already have some works
                if (error.value != null) {
                    // Keeps already loaded works visible and adds a retry row after them.
                    item(key = "author_works_partial_error") {
                        AuthorLoadWarning(
                            message = error.value.orEmpty(),
                            onRetry = { vm.loadAuthorApps(authorId) },
                        )
                    }
                }
            }
        }
    }
}
