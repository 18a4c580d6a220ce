package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.CommunityPostSummary

internal class SavedPostItem(
    private val viewModel: AppViewModel,
    private val onGoCommunity: () -> Unit
) : @Composable (CommunityPostSummary) -> Unit {
    @Composable
    override fun invoke(post: CommunityPostSummary) {
        // Each tapped post is handed to openSavedPost along with vm and the community callback.
        // The opener is rebuilt only when viewModel or onGoCommunity changes, which keeps the onClick
        // instance stable across recompositions.
        ProfilePostRow(
            post = post,
            onClick = remember(viewModel, onGoCommunity) { SavedPostOpener(viewModel, onGoCommunity) }
        )
    }

}
