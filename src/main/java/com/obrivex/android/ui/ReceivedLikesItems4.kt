/*
 * Renders one lazy-list row per index by looking up the received like there and passing callbacks
 * that each capture that like, so the handlers get the tapped item.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.ReceivedLike

// Lazy list item content: renders the received like at the given index.
class ReceivedLikesItems4(
    private val items: List<ReceivedLike>,
    private val onOpen: (ReceivedLike) -> Unit,
    private val onAuthor: (ReceivedLike) -> Unit,
    private val peopleGroup: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the lookup throws.
        val like = items[index]
        // Asking for more likers writes this like into the shared peopleGroup state, where other
        // code holding that state can read it.
        ReceivedLikeRow(
            like = like,
            onOpen = { onOpen(like) },
            onAuthor = { onAuthor(like) },
            onMoreLikers = { peopleGroup.value = like },
        )
    }
}
