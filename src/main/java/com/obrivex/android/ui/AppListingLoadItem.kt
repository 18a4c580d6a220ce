/*
 * Shows the loading footer of the app listing search results. It passes the listing state and a
 * retry action to SearchLoadState, then SearchMore with the controller's more. Both callbacks are
 * remembered, so recompositions with the same state and controller reuse them.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import com.obrivex.android.platform.AppListing

private class AppListingLoadItem(
    private val state: SearchContentState<AppListing>,
    private val controller: SearchContentController<AppListing>,
) {
    @Composable
    @NonRestartableComposable
    fun LazyItemScope.Content() {
        val current = state
        val ctrl = controller
        // Retry reloads from scratch when nothing is loaded yet, otherwise fetches the next page.
        val onRetry = remember(state, controller) {
            {
                // The item list is read when retry is invoked, not at composition, so the choice
                // follows whatever the list holds at that moment.
                if (current.items.isEmpty()) {
                    ctrl.refresh()
                } else {
                    ctrl.more()
                }
            }
        }
        SearchLoadState(state, onRetry)
        SearchMore(state, remember(controller) { controller::more })
    }
}
