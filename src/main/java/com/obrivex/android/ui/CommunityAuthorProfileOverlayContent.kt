/*
 * Renders an author's profile overlay as one scrolling list: a header, an optional load warning, a
 * tabs row, then either the posts section or the author's works. The works part shows exactly one
 * of four states: loading, error, empty or the list of works. It picks that state from the loading
 * flag, the error text and the apps list. Both retry actions call vm.loadAuthorApps with the same
 * authorId.
 */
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

/**
 * loading, loggedIn and error arrive as State and are read only while the list content is built.
 * followBusy is handed to the header as MutableState, so the header can change it.
 */
@Composable
internal fun CommunityAuthorProfileOverlayContent(
    authorId: String,
    authorName: String,
    authorHandle: String,
    avatarUrl: String?,
    bannerUrl: String?,
    bio: String,
    profile: UserSocialProfile?,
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
    // The bottom padding of 28dp keeps the last card clear of the list's end, and the list is also
    // inset from the navigation bar.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        // The header gets loading.value, a plain Boolean read at this point, not the State itself.
        item(key = "author_header") {
            authorProfileHeaderItem(
                authorId = authorId,
                authorName = authorName,
                authorHandle = authorHandle,
                avatarUrl = avatarUrl,
                bannerUrl = bannerUrl,
                bio = bio,
                profile = profile,
                receivedLikes = receivedLikes,
                isOwnProfile = isOwnProfile,
                following = following,
                mutual = mutual,
                onClose = onClose,
                onMessage = onMessage,
                loggedIn = loggedIn,
                vm = vm,
                onRequestLogin = onRequestLogin,
                followBusy = followBusy,
                loading = loading.value,
            )
        }
        // This warning item appears only when the caller flags the profile as unavailable. The
        // header and tabs still render.
        if (profileUnavailable) {
            item(key = "author_profile_warning") {
                authorLoadWarningItem(vm = vm, authorId = authorId)
            }
        }
        item(key = "author_works_title") {
            authorContentTabsItem(content = content, profile = profile, apps = apps, loading = loading.value)
        }
        when {
            // The branches are checked in order, so the posts tab wins over every works state,
            // even while works are loading or have failed.
            content.postsSelected -> {
                publicAuthorPosts(
                    state = content,
                    vm = vm,
                )
            }
            // Loading counts only when no works exist yet. With loading true and three apps, the
            // else branch keeps showing those three.
            loading.value && apps.isEmpty() -> {
                item(key = "author_works_loading") {
                    AuthorWorksLoading()
                }
            }
            // A full error screen appears only with an empty list. Its retry reloads this author's
            // apps.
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
                // Keys are built from listing ids, so ids must be unique within apps. Compose
                // rejects duplicate keys.
                items(
                    apps,
                    key = { "author_work_${it.id}" },
                ) { listing ->
                    ProfilePartProfileListingCard(listing, onOpenWork)
                }
                // Show inline error when loading failed but we already have some works
                if (error.value != null) {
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
