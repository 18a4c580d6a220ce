/*
 * Renders the creators section of a search list: a header whose action switches the shared view
 * state to the full creators view, a row of up to four equal-width creator tiles, and a load-state
 * area bound to the controller's refresh.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.SearchCreator

private class CreatorsSectionItem(
    private val viewState: MutableState<SearchView>,
    private val creators: SearchContentState<SearchCreator>,
    private val creatorController: SearchContentController<SearchCreator>,
    private val onOpenCreator: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column {
            // Tapping the header action writes the shared MutableState, so composables reading
            // viewState recompose into the Creators view.
            SearchSectionHeader(
                title = "热门创作者",
                icon = Icons.Default.People,
                actionText = "查看全部",
                onAction = { viewState.value = SearchView.Creators }
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only the first four creators get tiles, and each tile takes weight 1, so
                // together with the spacers below the row always splits into four equal slots.
                creators.items.take(4).forEach { creator ->
                    SearchCreatorTile(
                        creator = creator,
                        modifier = Modifier.weight(1f),
                        onClick = { onOpenCreator(creator.id) }
                    )
                }
                // Pad the row with empty slots so tiles keep the same width
                repeat((4 - creators.items.size).coerceIn(0, 4)) {
                    // For example, two creators give two tiles and two spacers. Six creators give
                    // 4 - 6 = -2, which is coerced to 0, so there are no spacers. An empty list
                    // gives four spacers.
                    Spacer(Modifier.weight(1f))
                }
            }
            // The load state for the creators list gets this controller's refresh as its callback.
            SearchLoadState(creators, creatorController::refresh)
        }
    }
}
