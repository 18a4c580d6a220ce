/*
 * Renders an author's profile page as one width-capped lazy column inside a BoxWithConstraints: a
 * hero header, a works title, then either the author's posts or their app listings. The class
 * takes every value the page needs through its constructor and is invoked as the box's content, so
 * all state comes from the caller and click handlers are passed through unchanged. The list
 * builder is memoized on those inputs, while the bottom padding and width cap are recomputed on
 * each composition from the inset and the box's constraints.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserSocialProfile

/**
 * Every constructor value except bottomInset is also a remember key below, so a change in any one
 * of them rebuilds the list builder.
 */
internal class AuthorProfilePageContent(
    private val bottomInset: Float,
    private val authorHandle: String,
    private val bio: String,
    private val ownProfile: Boolean,
    private val moreMenuOpen: MutableState<Boolean>,
    private val authorName: String,
    private val avatarUrl: String,
    private val bannerUrl: String,
    private val onClose: () -> Unit,
    private val receivedLikes: Long?,
    private val profile: UserSocialProfile?,
    private val followed: Boolean,
    private val mutual: Boolean,
    private val onToggleFollow: () -> Unit,
    private val onMessage: () -> Unit,
    private val content: PublicAuthorContentState,
    private val workCount: Long?,
    private val vm: AppViewModel,
    private val loading: Boolean,
    private val apps: List<AppListing>,
    private val error: String?,
    private val onRetry: () -> Unit,
    private val onOpenApp: (AppListing) -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Adds 28dp on top of the bottom inset; for example, a bottomInset of 20 gives 48dp of
        // bottom padding.
        val authorProfileLazyColumnPadding = PaddingValues(bottom = (bottomInset + 28f).dp)
        // Memoized so LazyColumn receives the same builder instance across recompositions until a
        // key changes; bottomInset and the box constraints are not keys because they are used only
        // outside the builder.
        val authorProfileLazyColumnContent = remember<LazyListScope.() -> Unit>(
            authorHandle,
            bio,
            ownProfile,
            moreMenuOpen,
            authorName,
            avatarUrl,
            bannerUrl,
            onClose,
            receivedLikes,
            profile,
            followed,
            mutual,
            onToggleFollow,
            onMessage,
            content,
            workCount,
            vm,
            loading,
            apps,
            error,
            onRetry,
            onOpenApp,
        ) {
            authorProfileLazyColumnContent@ {
                // Fixed string keys give the hero and the title stable identities, so their item
                // state is kept when the rows below them change.
                item(key = "author_profile_hero") {
                    AuthorProfileHero(
                        authorHandle = authorHandle,
                        bio = bio,
                        ownProfile = ownProfile,
                        moreMenuOpen = moreMenuOpen,
                        authorName = authorName,
                        avatarUrl = avatarUrl,
                        bannerUrl = bannerUrl,
                        onClose = onClose,
                        receivedLikes = receivedLikes,
                        profile = profile,
                        followed = followed,
                        mutual = mutual,
                        onToggleFollow = onToggleFollow,
                        onMessage = onMessage,
                    )
                }
                item(key = "author_profile_works_title") {
                    AuthorProfileWorksTitle(content = content, workCount = workCount, profile = profile)
                }
                // In posts mode, publicAuthorPosts supplies the rest of the list, and loading,
                // error and apps are not read at all.
                if (content.postsSelected) {
                    publicAuthorPosts(
                        state = content,
                        vm = vm,
                    )
                } else {
                    // Branch order matters: loading and error only take over while apps is empty,
                    // so existing rows stay visible during a reload or after a failed reload. For
                    // example, loading true with three apps shows three rows, not the loading
                    // item.
                    when {
                        loading && apps.isEmpty() -> {
                            item(key = "author_profile_loading") {
                                AuthorWorksLoading()
                            }
                        }
                        error != null && apps.isEmpty() -> {
                            item(key = "author_profile_error") {
                                AuthorProfileErrorItem(
                                    error = error,
                                    onRetry = onRetry,
                                )
                            }
                        }
                        // Reached only when there are no apps, loading is false and error is null.
                        apps.isEmpty() -> {
                            item(key = "author_profile_empty") {
                                AuthorWorksEmpty()
                            }
                        }
                        else -> {
                            // Each row key is a prefix plus the app id, so ids must be distinct
                            // within apps because LazyColumn rejects duplicate keys. The click
                            // handler looks up the app by index only when the row is tapped.
                            items(
                                count = apps.size,
                                key = { index ->
                                    "author_profile_work_" + apps.get(index).id
                                },
                            ) { index ->
                                homeStoreAuthorAppRow(
                                    app = apps.get(index),
                                    onClick = { onOpenApp(apps.get(index)) },
                                )
                            }
                        }
                    }
                }
            }
        }
        // The width cap is 920dp when isTabletLandscapeWindow is true for the box's max width and
        // height, and 680dp otherwise; fillMaxSize then expands the list up to that cap.
        LazyColumn(
            modifier = Modifier
                .widthIn(
                    max = (if (isTabletLandscapeWindow(scope.maxWidth, scope.maxHeight)) {
                        920
                    } else {
                        680
                    }).dp,
                )
                .fillMaxSize(),
            contentPadding = authorProfileLazyColumnPadding,
            content = authorProfileLazyColumnContent,
        )
    }
}
