package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import com.obrivex.android.platform.CommunityPostSummary

private class SavedPostItem(
    private val vm: AppViewModel,
    private val onGoCommunity: () -> Unit
) : @Composable (CommunityPostSummary) -> Unit {
    @Composable
    override fun invoke(post: CommunityPostSummary) {
        val vm = this.vm
        val onGoCommunity = this.onGoCommunity
        // Each tapped post is handed to openSavedPost along with vm and the community callback.
        ProfilePostRow(post, {
            openSavedPost(vm, onGoCommunity, it)
        })
    }

}
