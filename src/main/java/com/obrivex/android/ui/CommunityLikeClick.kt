/*
 * Like-button click handler: a signed-out user is sent to login, and a signed-in user likes the
 * post by its id.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.State
import com.obrivex.android.platform.CommunityPostSummary

internal class CommunityLikeClick(
    private val onRequestLogin: () -> Unit,
    private val vm: AppViewModel,
    private val post: CommunityPostSummary,
    private val loggedIn: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Sign-in state is read on every click, not captured once.
        if (!loggedIn.value) {
            onRequestLogin()
        } else {
            vm.likeCommunityFeedPost(post.id)
        }
    }
}
