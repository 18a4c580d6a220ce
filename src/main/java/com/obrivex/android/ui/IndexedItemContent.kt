/*
 * Renders the message at one index of a lazy list inside an entrance animation, binding every card
 * action to that message.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.IndexedItemContent(
    index: Int,
    items: List<SystemMessage>,
    revealedMessageId: String?,
    onReveal: (String) -> Unit,
    onConceal: (String) -> Unit,
    onOpen: (SystemMessage) -> Unit,
    onCopy: (SystemMessage) -> Unit,
    onShare: (SystemMessage) -> Unit,
    onMarkRead: (SystemMessage) -> Unit,
    onDelete: (SystemMessage) -> Unit,
) {
    // An index outside items throws, so indices must come from this same list.
    val message = items[index]
    AppearAnim(index) {
        // A card is shown opened only when its id equals revealedMessageId, so a null id opens no
        // card; reveal and conceal pass the id, the other actions pass the whole message.
        MessageCard(
            message = message,
            opened = revealedMessageId == message.id,
            onReveal = { onReveal(message.id) },
            onConceal = { onConceal(message.id) },
            onOpen = { onOpen(message) },
            onCopy = { onCopy(message) },
            onShare = { onShare(message) },
            onMarkRead = { onMarkRead(message) },
            onDelete = { onDelete(message) },
        )
    }
}
