/*
 * Handles a click on a post's like control by requesting login when signed out, or by liking the
 * post's id through the view model.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.State
import com.obrivex.android.platform.CommunityPostSummary

internal class CommunityLikeClickAlt(
    private val onRequestLogin: () -> Unit,
    private val vm: AppViewModel,
    private val post: CommunityPostSummary,
    private val loggedIn: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!loggedIn.value) {
            onRequestLogin()
        } else {
            vm.likeCommunityFeedPost(post.id)
        }
    }
}
