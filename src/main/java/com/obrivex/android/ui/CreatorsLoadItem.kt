/*
 * Shows the loading footer of the creator search results. It hands SearchLoadState a retry that
 * refreshes or pages depending on what is already loaded, and hands SearchMore the controller's
 * more.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.SearchCreator

private class CreatorsLoadItem(
    private val creators: SearchContentState<SearchCreator>,
    private val creatorController: SearchContentController<SearchCreator>,
) {
    @Composable
    @NonRestartableComposable
    fun LazyItemScope.Content() {
        val state = creators
        val controller = creatorController
        // Retry reloads from scratch when nothing is loaded yet, otherwise fetches the next page.
        val onRetry = remember(state, controller) {
            {
                if (state.items.isEmpty()) {
                    controller.refresh()
                } else {
                    controller.more()
                }
            }
        }
        SearchLoadState(creators, onRetry)
        // Keyed only on creatorController, so the same more reference is kept while the controller
        // instance stays the same, even if the creators state changes.
        SearchMore(creators, remember(creatorController) { creatorController::more })
    }
}
