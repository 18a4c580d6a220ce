/*
 * Shows the load state and the load-more control under the search results, with both reading one
 * results state and calling one controller.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obrivex.android.platform.AppListing

internal class SearchResultsItemContent(
    private val results: SearchContentState<AppListing>,
    private val resultController: SearchContentController<AppListing>
) {
    @Composable
    fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Retry calls refresh when nothing has loaded yet and loads the next page otherwise,
            // so empty items calls refresh while 20 shown items calls more.
            SearchLoadState(
                state = results,
                onRetry = {
                    if (results.items.isEmpty()) {
                        resultController.refresh()
                    } else {
                        resultController.more()
                    }
                }
            )
            // Uses the same more call that retry makes once some items exist.
            SearchMore(
                state = results,
                onMore = resultController::more
            )
        }
    }
}
