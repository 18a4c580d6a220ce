package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary

/**
 * A class-based callback, so SavedPostItem can remember one instance per viewModel and
 * onGoCommunity.
 */
internal class SavedPostOpener(
    private val viewModel: AppViewModel,
    private val onGoCommunity: () -> Unit
) : (CommunityPostSummary) -> Unit {
    override fun invoke(post: CommunityPostSummary) {
        openSavedPost(viewModel, onGoCommunity, post)
    }
}

/** Opens a saved or liked post in the community: the post's detail, then the community tab. */
internal fun openSavedPost(viewModel: AppViewModel, onGoCommunity: () -> Unit, post: CommunityPostSummary) {
    viewModel.openCommunityPost(post.id)
    onGoCommunity()
}
