/*
 * Renders one community post in a lazy list. Update posts of a single work become timeline nodes,
 * and every other post becomes a feed card. The open, like and action lambdas are remembered per
 * post. The like handler sends logged-out users to login. The action lambdas put the post into the
 * shared feedActionTargetDelegate state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType

internal class ItemsIndexedContent(
    private val items: List<CommunityPostSummary>,
    private val vm: AppViewModel,
    private val onAuthorClick: ((String) -> Unit)?,
    private val loggedInDelegate: State<Boolean>,
    private val onRequestLogin: () -> Unit,
    private val workIdDelegate: State<String>,
    private val postTypeDelegate: State<CommunityPostType>,
    private val likesBusyDelegate: State<Set<String>>,
    private val feedActionTargetDelegate: MutableState<CommunityPostSummary?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val post = items[index]
        val onPostClick =
            remember(vm, post) {
                { vm.openCommunityPost(post.id) }
            }
        // This is null when onAuthorClick is null, so the card then gets no author handler.
        val onAuthorClickState =
            onAuthorClick?.let { callback ->
                remember(callback, post) {
                    {
                        callback(post.author.id)
                    }
                }
            }
        // Update posts of a single work are shown as timeline nodes instead of feed cards.
        if (workIdDelegate.value.isNotBlank() && postTypeDelegate.value == CommunityPostType.UPDATE) {
            with(itemScope) {
                Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                    WorkUpdateNode(
                        post = post,
                        onRead = onPostClick,
                        onLike =
                            remember(loggedInDelegate, onRequestLogin, vm, post) {
                                {
                                    // The state is read on each tap rather than captured when
                                    // remembered, so the current login status decides the outcome.
                                    if (!loggedInDelegate.value) {
                                        onRequestLogin()
                                    } else {
                                        vm.likeCommunityFeedPost(post.id)
                                    }
                                }
                            },
                        likeEnabled =
                            !likesBusyDelegate.value.contains(post.id) &&
                                (!loggedInDelegate.value || post.likedByMe != null),
                        onMore =
                            remember(post) {
                                {
                                    feedActionTargetDelegate.value = post
                                }
                            },
                        showTimeline = !post.pinned,
                    )
                }
            }
        } else {
            // Dividers appear only in the general feed, not in a single work's feed.
            val showDivider = workIdDelegate.value.isBlank()
            CommunityPostFeedCard(
                post = post,
                showDivider = showDivider,
                showTopSpacer = index == 0,
                onPostClick = onPostClick,
                onAuthorClick = onAuthorClickState,
                onActionClick =
                    remember(post) {
                        {
                            feedActionTargetDelegate.value = post
                        }
                    },
                likeEnabled =
                    !likesBusyDelegate.value.contains(post.id) &&
                        (!loggedInDelegate.value || post.likedByMe != null),
                onLikeClick =
                    remember(loggedInDelegate, onRequestLogin, vm, post) {
                        {
                            if (!loggedInDelegate.value) {
                                onRequestLogin()
                            } else {
                                vm.likeCommunityFeedPost(post.id)
                            }
                        }
                    },
            )
        }
    }
}
