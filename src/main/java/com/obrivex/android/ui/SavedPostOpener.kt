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
