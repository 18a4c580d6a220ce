/*
 * What brings the Messages tab up from elsewhere in the shell: a push click's destination
 * (PushNavigation.pending) and an author to message (pendingMessageAuthorId, set by
 * openMessagesWithAuthor and the profile overlays); and the unread count on the tab.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.obrivex.android.platform.PushNavigation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.combine

/**
 * A push click's destination opens once it belongs to the signed-in account: [onOpen] brings the
 * Messages tab up and a conversation push opens its conversation. It is consumed as it opens.
 */
@Composable
internal fun PushNavigationEffect(vm: AppViewModel, onOpen: () -> Unit) {
    val open by rememberUpdatedState(onOpen)
    LaunchedEffect(vm) {
        // The signed-in account: its profile's id, else the session's (the profile loads later).
        combine(PushNavigation.pending, vm.loggedIn, vm.profile) { destination, loggedIn, profile ->
            destination?.takeIf { loggedIn && it.belongsTo(profile?.id ?: vm.runtime?.authStore?.currentAuth()?.userId) }
        }
            .collect { destination ->
                if (destination == null) return@collect
                PushNavigation.consume(destination)
                open()
                val conversationId = destination.conversationId ?: return@collect
                try {
                    vm.openNotificationConversation(conversationId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    showToast(e.message ?: "会话已不存在")
                }
            }
    }
}

/** Once signed in, the author waiting in [pendingMessageAuthorId] gets the Messages tab ([onOpen]) with their conversation open. */
@Composable
internal fun PendingMessageAuthorEffect(vm: AppViewModel, pendingMessageAuthorId: MutableState<String?>, loggedIn: Boolean, onOpen: () -> Unit) {
    val open by rememberUpdatedState(onOpen)
    LaunchedEffect(pendingMessageAuthorId.value, loggedIn) {
        val authorId = pendingMessageAuthorId.value ?: return@LaunchedEffect
        if (!loggedIn) return@LaunchedEffect
        pendingMessageAuthorId.value = null
        open()
        vm.openDirectConversationWith(authorId)
    }
}

/** The bottom bar's Messages icon with the unread direct messages and notifications ([count], none when 0). */
@Composable
internal fun MessagesTabBadge(count: Long, icon: @Composable () -> Unit) {
    BadgedBox(badge = { if (count > 0) Badge { Text(if (count > 99) "99+" else count.toString()) } }) { icon() }
}
