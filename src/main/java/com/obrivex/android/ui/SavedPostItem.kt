/*
 * Renders one saved post as a profile row, and tapping it hands the post to a SavedPostOpener that
 * is remembered and rebuilt only when the view model or community callback changes.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.CommunityPostSummary

internal class SavedPostItem(
    private val viewModel: AppViewModel,
    private val onGoCommunity: () -> Unit
) {
    @Composable
operator fun invoke(post: CommunityPostSummary) {
    val opener = remember(viewModel, onGoCommunity) { SavedPostOpener(viewModel, onGoCommunity) }
    ProfilePostRow(
        post = post,
        onGoCommunity = { opener(post) }
    )
}
}
