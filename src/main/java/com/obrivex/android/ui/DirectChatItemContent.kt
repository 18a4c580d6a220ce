/*
 * Renders one row of a direct chat: an optional centered time-group label, then the message
 * bubble. The instance is built with the row list, the message list, the view model and state
 * holders from the caller, then invoked per index by a lazy list. Bubble actions go to the view
 * model, except recall, which only stores the message in the shared recalling-message state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.platform.DirectMessagePeer
import com.obrivex.android.platform.UserProfile

internal class DirectChatItemContent(
    private val items: List<DirectMessage>,
    private val messages: List<DirectMessage>,
    private val vm: AppViewModel,
    private val latestOwnMessageId: String,
    private val peer: DirectMessagePeer,
    private val recallingMessage: MutableState<DirectMessage?>,
    private val uriHandler: UriHandler,
    private val ownProfile: State<UserProfile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val message = items[itemIndex]
        // The previous entry comes from messages, not items, at the same index minus one;
        // getOrNull gives null at index 0 instead of throwing.
        val previousMessage = messages.getOrNull(itemIndex - 1)
        if (startsDirectMessageTimeGroup(previousMessage?.createdAt, message.createdAt)) {
            val groupedLabel = directMessageTimeGroupLabel(message.createdAt)
            // A blank label adds no header row, even when a new time group starts.
            if (groupedLabel.isNotBlank()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(groupedLabel, color = Color(0xFF9299A5), fontSize = 13.sp)
                }
            }
        }
        val isOwnMessage = vm.isOwnDirectMessage(message)
        // Only the message whose stableId equals latestOwnMessageId gets the read marker.
        val showRead = message.stableId == latestOwnMessageId
        // Own messages are shown with the signed-in user's profile instead of the chat peer.
        val messagePeer = if (isOwnMessage) {
            // A null own profile gives an empty nickname and avatar URL here.
            DirectMessagePeer(
                message.senderId,
                ownProfile.value?.nickname.orEmpty(),
                ownProfile.value?.avatarUrl.orEmpty(),
            )
        } else {
            peer
        }
        DirectMessageBubble(
            message = message,
            isOwnMessage = isOwnMessage,
            showRead = showRead,
            peer = messagePeer,
            onRetry = { vm.retryDirectMessage(message) },
            onRelated = { vm.openDirectMessageRelated(message, peer) },
            onRecall = { recallingMessage.value = message },
            onOpenCardMessage = { vm.openDirectCardMessage(message, uriHandler) },
        )
    }
}
