/*
 * Shows a follow button on another user's work that has an author id, and nothing for one's own
 * work or a blank author id. A click asks for login when signed out. It reloads the follow status
 * when that status is not yet known. Otherwise it toggles the follow through the view model, and
 * followPending marks the request as in flight.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserSocialProfile

@Composable
internal fun WorkDetailFollowSlot(
    modifier: Modifier,
    ownAuthor: Boolean,
    listing: AppListing,
    loggedIn: Boolean,
    authorFollow: UserSocialProfile?,
    onRequestFollowLogin: () -> Unit,
    vm: AppViewModel,
    followPending: MutableState<Boolean>,
) {
    if (!ownAuthor && listing.authorId.isNotBlank()) {
        // Signed-out users see not-followed; signed-in users see null until authorFollow has
        // loaded.
        val followed = when {
            !loggedIn -> false
            else -> authorFollow?.followingByMe
        }
        // Keyed on every captured value, so the handler is rebuilt whenever login, follow state or
        // listing changes.
        val onFollowClick = remember(loggedIn, onRequestFollowLogin, authorFollow, followPending, vm, listing) {
            {
                when {
                    !loggedIn -> onRequestFollowLogin()
                    authorFollow == null -> {
                        vm.loadAuthorFollow(listing.authorId)
                        showToast("正在确认关注状态，请稍后重试")
                    }
                    else -> {
                        followPending.value = true
                        // The callback clears followPending after success or failure; only failure
                        // shows a toast.
                        vm.toggleFeedAuthorFollow(listing.authorId) { ok, _ ->
                            followPending.value = false
                            if (!ok) showToast("关注操作失败，请稍后重试")
                        }
                    }
                }
            }
        }
        WorkDetailFollowButton(
            following = followed,
            pending = followPending.value,
            modifier = modifier,
            onClick = onFollowClick,
        )
    }
}
