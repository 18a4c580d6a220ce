/*
 * The Messages tab: MessagesScreen (the tab's root, with a notification category opened over the
 * list), DirectMessagesScreen (sign-in gate, visibility, the list or the open chat), the
 * conversation list with the system notification groups, and the chat page with its bubbles.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.platform.DirectMessageConversation
import com.obrivex.android.platform.DirectMessageLocalState
import com.obrivex.android.platform.DirectMessagePeer
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.platform.formatDateTime
import com.obrivex.android.platform.parseComplianceInstant

/** The Messages tab; [messageCategory] opens that notification category over the list. */
@Composable
fun MessagesScreen(
    vm: AppViewModel,
    modifier: Modifier,
    onRequestLogin: () -> Unit,
    bottomInset: Dp,
    openNotifications: Boolean,
    onMenu: (() -> Unit)?,
    onCloseConversation: () -> Unit,
    onOpenPeerProfile: (String) -> Unit,
    backEnabled: Boolean,
    onNotification: (String, String) -> Boolean,
    onBack: () -> Unit,
    messageCategory: String?,
) {
    // Keying remember on both inputs rebuilds this state whenever the caller passes a new category
    // or flips openNotifications, so the page reopens on messageCategory. Between those changes
    // the page can clear it locally. For example, with messageCategory "A", backing out sets the
    // value to null, and a later flip of openNotifications brings "A" back.
    val selectedSource = remember(messageCategory, openNotifications) { mutableStateOf(messageCategory) }
    // The Box stacks its children, so anything drawn after the list content covers it.
    Box(modifier) {
        // rememberMessagesScreenContent returns a composable lambda, which the trailing () calls
        // at once. It also gets selectedSource, the state that decides whether a category page is
        // shown on top.
        rememberMessagesScreenContent(
            backEnabled, vm, bottomInset, onMenu, selectedSource, onCloseConversation, onOpenPeerProfile, onRequestLogin, onBack,
        )()
        // This is drawn after the list, so the category page covers it while a source is selected.
        // Its back action clears the state, which uncovers the list.
        selectedSource.value?.let { source ->
            NotificationCategoryPage(vm, source, backEnabled, onNotification) { selectedSource.value = null }
        }
    }
}

/**
 * The messages of one notification source, newest first; opening one marks it read and follows its
 * target, or opens its detail page when it has none. A long press on one shows its copy, share,
 * mark-read and delete actions.
 */
@Composable
private fun NotificationCategoryPage(
    vm: AppViewModel,
    source: String,
    backEnabled: Boolean,
    onNotification: (String, String) -> Boolean,
    onBack: () -> Unit,
) {
    val messages by vm.systemMessages.collectAsState()
    // Every message is regrouped on each recomposition and the group whose source matches is
    // picked. If no group has that source, for example after its last message was deleted, the
    // page shows only its header and an empty list.
    val group = groupSystemNotifications(messages).firstOrNull { it.source == source }
    val items = group?.messages.orEmpty()
    // Only one message is revealed at a time. onConceal clears this only when it names the message
    // that is still revealed, so concealing an older one after revealing another leaves the newer
    // one open.
    val revealedMessageId = remember { mutableStateOf<String?>(null) }
    // While this is non-null, the detail page is drawn over the list.
    val selectedMessage = remember { mutableStateOf<SystemMessage?>(null) }
    val clipboard = LocalClipboardManager.current
    // This handler is off while the detail page is open. The detail page gets backEnabled and this
    // same state, so a back press there goes to it and does not close the whole category.
    PlatformBackHandler(backEnabled && selectedMessage.value == null, onBack)
    Column(Modifier.fillMaxSize().background(AppPalette.surface)) {
        Row(Modifier.fillMaxWidth().padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onBack)
            Text(source, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        // The weight makes the list fill the space left under the header.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by message id, so the revealed state stays with its message when the
            // list reorders. Ids must be unique within the group, because Compose's lazy list
            // rejects duplicate keys. Opening a message marks it read before onNotification is
            // asked to follow it. Only a false result from onNotification opens the detail page.
            items(items.size, key = { items[it].id }) { index ->
                IndexedItemContent(
                    index, items, revealedMessageId.value,
                    onReveal = { revealedMessageId.value = it },
                    onConceal = { if (revealedMessageId.value == it) revealedMessageId.value = null },
                    onOpen = { message ->
                        vm.markSystemMessageRead(message.id)
                        if (!onNotification(message.bizRef, message.type)) selectedMessage.value = message
                    },
                    onCopy = { message ->
                        clipboard.setText(AnnotatedString(message.title + "\n" + message.body))
                        showToast("已复制")
                    },
                    onShare = { message -> shareText(message.title + "\n" + message.body) {} },
                    onMarkRead = { vm.markSystemMessageRead(it.id) },
                    onDelete = { vm.deleteSystemMessage(it.id) },
                )
            }
        }
    }
    // This is drawn after the Column, so the detail page covers the list. It gets no bottom inset
    // and clears selectedMessage through the state passed in.
    selectedMessage.value?.let { MessageDetailContent(it, backEnabled, 0.dp, selectedMessage, clipboard) }
}

/**
 * Shows a sign-in prompt until the user is logged in, and after that shows the conversation
 * content for the current chat target. The visibility effect runs only while logged in.
 * blockConversationTaps is shared with DirectMessagesScreenContent, which may set it. It is
 * cleared here once the target returns to null.
 */
@Composable
internal fun DirectMessagesScreen(
    vm: AppViewModel,
    modifier: Modifier,
    bottomInset: Dp,
    onMenu: (() -> Unit)?,
    embeddedPane: Boolean,
    onSelectConversation: (String) -> Unit,
    onCloseConversation: () -> Unit,
    onOpenPeerProfile: (String) -> Unit,
    backEnabled: Boolean,
    onRequestLogin: () -> Unit,
    onBack: () -> Unit,
) {
    val loggedIn by vm.loggedIn.collectAsState()
    // When the target is null the content shows the conversation list, and otherwise it shows that
    // chat.
    val target by vm.directChatTarget.collectAsState()
    val blockConversationTaps = remember { mutableStateOf(false) }
    // The list takes taps again once the chat it replaced has closed.
    LaunchedEffect(target) { if (target == null) blockConversationTaps.value = false }
    // With pageActive tied to loggedIn, signing out makes the page inactive even though the screen
    // is still shown.
    DirectMessagesVisibilityEffect(pageActive = loggedIn, vm = vm)
    // bottomInset is applied as padding once here, so the children below don't add it again.
    Box(modifier.padding(bottom = bottomInset)) {
        if (!loggedIn) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("登录后查看私信和通知", color = AppPalette.textSecondary)
                TextButton(onClick = onRequestLogin, shape = AppCorners.control) { Text("登录") }
            }
        } else {
            // This screen always includes system notifications. A tapped notification group passes
            // its source to onSelectConversation. A missing onMenu becomes a no-op so the content
            // always gets a callback.
            DirectMessagesScreenContent(
                displayedTarget = target,
                vm = vm,
                showListTopBar = embeddedPane,
                onMenu = onMenu ?: {},
                includeSystemNotifications = true,
                onOpenNotificationCategory = onSelectConversation,
                onBack = onBack,
                onCloseConversation = onCloseConversation,
                onOpenPeerProfile = onOpenPeerProfile,
                backEnabled = backEnabled,
                blockConversationTaps = blockConversationTaps,
            )
        }
    }
}

/** Conversations and notification groups in one list: pinned first, then newest first. */
@Composable
internal fun DirectConversationList(
    vm: AppViewModel,
    enabled: Boolean,
    showTopBar: Boolean,
    onMenu: () -> Unit,
    includeSystemNotifications: Boolean,
    onOpenNotificationCategory: (String) -> Unit,
    onBack: () -> Unit,
) {
    // conversations, error, realtimeState and actionBusy are kept as State objects rather than
    // read values. The item builders get the State itself and read it when they draw.
    val conversations = vm.directConversations.collectAsState()
    val loading by vm.directConversationsLoading.collectAsState()
    val error = vm.directConversationsError.collectAsState()
    val systemMessages by vm.systemMessages.collectAsState()
    val systemMessagesError = vm.systemMessagesError.collectAsState()
    // Pinned ids come from the app settings rather than the view model and are turned into a set
    // for lookups.
    val pinned by AppSettings.pinnedDirectConversationIds.collectAsState()
    val realtimeState = vm.directRealtimeState.collectAsState()
    val actionBusy = vm.directConversationActionBusy.collectAsState()
    val directUnread by vm.directUnreadCount.collectAsState()
    val notificationUnread by vm.notificationUnreadCount.collectAsState()
    // The unread-only switch filters both kinds of rows. Conversations with no unread messages are
    // dropped, and the groups are built with the same flag.
    val unreadOnly = remember { mutableStateOf(false) }
    // This holds the conversation whose long-press action dialog is open, and null when none is
    // open.
    var actionsFor by remember { mutableStateOf<DirectMessageConversation?>(null) }
    // When notifications are excluded, no groups are built and the list holds conversations only.
    val groups = if (includeSystemNotifications) groupSystemNotifications(systemMessages, unreadOnly = unreadOnly.value) else emptyList()
    // For example, with unread-only on, a conversation whose unreadCount is 0 is filtered out
    // before the merge. One with unreadCount 2 stays and is ordered among the groups and the
    // pinned ids.
    val items = messageInboxItems(conversations.value.filter { !unreadOnly.value || it.unreadCount > 0 }, groups, pinned.toSet())
    // The row builder opens a notification group by its source name. A long press on a
    // conversation stores it in actionsFor, which opens the action dialog below.
    val itemContent = DirectConversationListItemContent(
        items, enabled, { onOpenNotificationCategory(it.group.source) }, pinned.toSet(), vm, actionBusy, { actionsFor = it },
    )
    // The controls show the sum of the two unread counters. For example, 3 unread messages plus 5
    // unread notifications shows 8.
    val controls = DirectConversationControlsItem(
        directUnread + notificationUnread, groups, includeSystemNotifications, unreadOnly, conversations, realtimeState,
    )
    // Back is handled here only while the list is enabled.
    PlatformBackHandler(enabled, onBack)
    Column(Modifier.fillMaxSize()) {
        if (showTopBar) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The whole title is the menu button; the weight lets it take the row's free
                // width.
                Text("消息", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onMenu).weight(1f))
                // This marks system messages read, so it is enabled only while the notification
                // counter is above zero, whatever the direct message count.
                TextButton(onClick = vm::markAllSystemMessagesRead, enabled = notificationUnread > 0, shape = AppCorners.control) { Text("全部已读") }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The controls row is always the first item and has a fixed key, so it keeps its place
            // while the items below change.
            item("controls") { controls(this) }
            // Each error row appears only while its error is set. Its retry comes from the row
            // builder, which gets the view model.
            if (error.value != null) item("error") { DirectConversationErrorItem(vm, error)(this) }
            if (systemMessagesError.value != null) item("system-error") { DirectConversationSystemErrorItem(vm, systemMessagesError)(this) }
            items(items.size, key = { items[it].key }) { index -> itemContent(this, index) }
            // The empty note needs no items, no load in progress and no conversation error. A
            // notification error alone does not hide it.
            if (items.isEmpty() && !loading && error.value == null) item("empty") {
                Text("还没有消息", color = AppPalette.textSecondary, modifier = Modifier.fillMaxWidth().padding(32.dp))
            }
        }
    }
    // Each action calls the view model and then closes the dialog. The mute button sets the
    // opposite of the conversation's current muted flag.
    actionsFor?.let { conversation ->
        AlertDialog(
            onDismissRequest = { actionsFor = null },
            title = { Text(conversation.peer.nickname) },
            text = {
                Column {
                    TextButton(onClick = { vm.setConversationMuted(conversation, !conversation.muted); actionsFor = null }) {
                        Text(if (conversation.muted) "取消免打扰" else "免打扰")
                    }
                    // The button is labelled as hiding the conversation but calls
                    // deleteDirectConversation, the same call as the row's delete button.
                    TextButton(onClick = { vm.deleteDirectConversation(conversation); actionsFor = null }) { Text("隐藏会话") }
                }
            },
            confirmButton = { TextButton(onClick = { actionsFor = null }) { Text("取消") } },
        )
    }
}

/**
 * Draws the summary row: the unread total, the conversation count and, when notifications are
 * included, the notification count. After that come the realtime state label and the unread-only
 * chip.
 */
@Composable
internal fun DirectConversationListControls(
    totalUnreadCount: Long,
    conversationCount: Int,
    notificationCount: Int,
    realtimeState: DirectMessageRealtimeState,
    unreadOnly: Boolean,
    includeSystemNotifications: Boolean,
    onUnreadOnlyChange: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // For example, with 8 unread, 2 conversations and 1 notification group this reads "未读 8 ·
        // 私信 2 · 通知 1". Without notifications the last part is left out.
        Text(
            "未读 $totalUnreadCount · 私信 $conversationCount" + if (includeSystemNotifications) " · 通知 $notificationCount" else "",
            color = AppPalette.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // Only the Connecting and Fallback states show a label. Every other state maps to null and
        // draws nothing.
        when (realtimeState) {
            DirectMessageRealtimeState.Connecting -> "连接中"
            DirectMessageRealtimeState.Fallback -> "定时刷新"
            else -> null
        }?.let { Text(it, color = AppPalette.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp)) }
        // The chip does not hold its own state. It reports the negation of unreadOnly, and the
        // caller's state decides what is shown next.
        FilterChip(selected = unreadOnly, onClick = { onUnreadOnlyChange(!unreadOnly) }, label = { Text("只看未读") })
    }
}

/**
 * Draws an error line in red with a retry button, which is used for the chat thread error.
 */
@Composable
internal fun DirectInlineError(message: String, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = Color(0xFFD14343), fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry, shape = AppCorners.control) { Text("重试") }
    }
}

/**
 * Draws a notification group as a list row: its icon, its source as the title, a preview of its
 * latest message and its unread badge. While disabled it ignores taps.
 */
@Composable
internal fun SystemNotificationConversationRow(group: SystemNotificationGroup, enabled: Boolean, onOpenCategory: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onOpenCategory).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NotificationCategoryIcon(source = group.source, size = 48.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(group.source, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The preview uses the latest message's body and falls back to its title when the body
            // is blank.
            Text(group.latest.body.ifBlank { group.latest.title }, color = AppPalette.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        UnreadBadge(group.unreadCount)
    }
}

/**
 * Draws a conversation row. A tap opens the chat, a long press shows more actions, and the pin and
 * delete buttons sit at the end of the row. Delete first asks for confirmation in a dialog owned
 * by the row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DirectConversationRow(
    conversation: DirectMessageConversation,
    selected: Boolean,
    enabled: Boolean,
    actionBusy: Boolean,
    onClick: () -> Unit,
    onTogglePin: () -> Unit,
    onLongClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each row has its own confirm flag, so only the row whose delete was pressed shows the
    // dialog.
    var confirmDelete by remember { mutableStateOf(false) }
    // combinedClickable, the experimental API opted into above, separates a tap from a long press.
    // Both are off while the row is disabled.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0xFFF6F6F7) else Color.Transparent)
            .combinedClickable(enabled = enabled, onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PeerAvatar(conversation.peer, 48.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(conversation.peer.nickname, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                conversation.previewText(),
                color = AppPalette.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(directMessageTimeGroupLabel(conversation.updatedAt), color = AppPalette.textSecondary, fontSize = 12.sp)
            // A muted conversation passes 0, and the badge draws nothing for 0, so its unread
            // count is hidden.
            UnreadBadge(if (conversation.muted) 0 else conversation.unreadCount)
        }
        // Both buttons are disabled while the row is disabled or a conversation action is busy.
        TextButton(onClick = onTogglePin, enabled = enabled && !actionBusy) { Text(if (selected) "取消置顶" else "置顶", fontSize = 12.sp) }
        TextButton(onClick = { confirmDelete = true }, enabled = enabled && !actionBusy) { Text("删除", fontSize = 12.sp) }
    }
    // Confirming calls onDelete and then closes the dialog. The confirm button is also disabled
    // while busy, and its label comes from DirectConversationRowConfirmation.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("删除会话") },
        text = { Text("删除后这段会话不再显示在列表中。") },
        confirmButton = {
            TextButton(onClick = { onDelete(); confirmDelete = false }, enabled = !actionBusy) { DirectConversationRowConfirmation(actionBusy)(this) }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
    )
}

/**
 * Draws a red count pill, and nothing for counts of zero or below. Counts above 99 are capped: 7
 * shows "7" and 150 shows "99+".
 */
@Composable
private fun UnreadBadge(count: Long) {
    if (count > 0) Text(
        if (count > 99) "99+" else count.toString(),
        color = Color.White,
        fontSize = 11.sp,
        modifier = Modifier.clip(CircleShape).background(Color(0xFFFF4E3B)).padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/**
 * Shows the peer's avatar image cropped to a circle. When the URL is blank it shows the nickname's
 * first character on a grey circle instead.
 */
@Composable
private fun PeerAvatar(peer: DirectMessagePeer, size: Dp) {
    if (peer.avatarUrl.isBlank()) {
        Box(Modifier.size(size).clip(CircleShape).background(Color(0xFFE9E9ED)), contentAlignment = Alignment.Center) {
            // take(1) returns an empty string for an empty nickname, so this cannot throw.
            Text(peer.nickname.take(1), color = AppPalette.textSecondary)
        }
    } else {
        AsyncImage(peer.avatarUrl, peer.nickname, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    }
}

/** The open conversation: its messages, the block switch, recall and the composer. */
@Composable
internal fun DirectChatPage(
    vm: AppViewModel,
    target: DirectChatTarget,
    closeConversation: () -> Unit,
    onOpenPeerProfile: (String) -> Unit,
    backEnabled: Boolean,
) {
    val messages by vm.directThread.collectAsState()
    val loading by vm.directThreadLoading.collectAsState()
    val threadError by vm.directThreadError.collectAsState()
    val policy by vm.directPolicy.collectAsState()
    val blockBusy by vm.directBlockBusy.collectAsState()
    val drafts by vm.directDrafts.collectAsState()
    // Attachments are kept per conversation id. This is null when the open conversation has none.
    val attachment = vm.directAttachments.collectAsState().value[target.conversationId]
    // An image, video or audio file goes with the next message (DM attachments allow these, up to 50 MB).
    val picker = rememberCommunityMediaPicker({ vm.setDirectAttachment(target.conversationId, it) }, ::showToast, {}, 50)
    // This controls whether the attachment type menu is open.
    var pickerMenu by remember { mutableStateOf(false) }
    val ownProfile = vm.profile.collectAsState()
    // This is keyed on the conversation, so switching chats drops a pending recall dialog.
    val recallingMessage = remember(target.conversationId) { mutableStateOf<DirectMessage?>(null) }
    // The editor is seeded from the saved draft only when the conversation changes. Later draft
    // updates don't overwrite what is being typed, apart from the clearing effect below.
    val editor = remember(target.conversationId) { mutableStateOf(TextFieldValue(drafts[target.conversationId].orEmpty())) }
    // The draft drops out once sent, so the editor empties with it.
    LaunchedEffect(drafts[target.conversationId]) { if (drafts[target.conversationId] == null) editor.value = TextFieldValue() }
    val uriHandler = LocalUriHandler.current
    // This finds the last message that is the user's own and marked read by the recipient. The id
    // is handed to the bubble builder, and is empty when no such message exists.
    val latestOwnMessageId = messages.lastOrNull { vm.isOwnDirectMessage(it) && it.readByRecipient }?.stableId.orEmpty()
    val itemContent = DirectChatItemContent(messages, messages, vm, latestOwnMessageId, target.peer, recallingMessage, uriHandler, ownProfile)
    // A back press closes the conversation, the same as the back button in the header.
    PlatformBackHandler(backEnabled, closeConversation)
    Column(Modifier.fillMaxSize().background(AppPalette.surface)) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(closeConversation)
            Text(
                target.peer.nickname,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).clickable { onOpenPeerProfile(target.peer.userId) },
            )
            // The block button appears only when the policy supports blocking. It asks for the
            // opposite of the current state and stays disabled while a block change is running.
            if (policy.blockSupported) TextButton(onClick = { vm.setDirectPeerBlocked(!policy.blockedByMe) }, enabled = !blockBusy) {
                Text(if (policy.blockedByMe) "取消拉黑" else "拉黑")
            }
        }
        // Retry reloads the whole thread.
        threadError?.let { DirectInlineError(it, vm::loadDirectThread) }
        // The newest message sits at the bottom and is kept in view as messages arrive.
        val listState = rememberLazyListState()
        // The effect is keyed on the last message's id, so it runs when a message is added at the
        // end but not when older ones change. While loading, the loading row sits at index 0 and
        // moves every message down by one. For example, with 5 messages and a load running, this
        // scrolls to index 5.
        LaunchedEffect(messages.lastOrNull()?.stableId) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex + if (loading) 1 else 0) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = listState) {
            // The loading row sits above the messages, which is why the scroll index adds one
            // while it is shown.
            if (loading) item("loading") { Text("加载中…", color = AppPalette.textSecondary, modifier = Modifier.padding(16.dp)) }
            items(messages.size, key = { messages[it].stableId }) { index -> itemContent(this, index) }
        }
        when {
            // Blocking by the user is checked first, so when both sides have blocked, only
            // "你已拉黑对方" is shown.
            policy.blockedByMe -> "你已拉黑对方"
            policy.blockedByPeer -> "对方暂不接收你的私信"
            else -> null
        }?.let { Text(it, color = AppPalette.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        // The chosen attachment is shown by name, and removing it sets the conversation's
        // attachment back to null.
        attachment?.let { file ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("附件：${file.name}", fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                TextButton(onClick = { vm.setDirectAttachment(target.conversationId, null) }) { Text("移除") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                // Attaching is off while either side has blocked, the same rule as the text input.
                TextButton(onClick = { pickerMenu = true }, enabled = !policy.blockedByMe && !policy.blockedByPeer) { Text("附件") }
                DropdownMenu(expanded = pickerMenu, onDismissRequest = { pickerMenu = false }) {
                    // Each choice closes the menu before it starts the picker. Images are picked
                    // one at a time.
                    DropdownMenuItem(text = { Text("图片") }, onClick = { pickerMenu = false; picker.images(single = true) })
                    DropdownMenuItem(text = { Text("视频") }, onClick = { pickerMenu = false; picker.video() })
                    DropdownMenuItem(text = { Text("音频") }, onClick = { pickerMenu = false; picker.audio() })
                }
            }
            // Every edit goes through DirectMessageEditorUpdater with the editor state and a
            // callback that saves the draft for this conversation.
            DirectMessageInput(
                value = editor.value,
                onValueChange = DirectMessageEditorUpdater({ vm.updateDirectDraft(target.conversationId, it) }, editor),
                enabled = !policy.blockedByMe && !policy.blockedByPeer,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF2F3F5))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            // Send needs non-blank text or an attachment. sendDirectMessage takes no arguments, so
            // it works from the state held in the view model.
            TextButton(onClick = vm::sendDirectMessage, enabled = editor.value.text.isNotBlank() || attachment != null, shape = AppCorners.control) { Text("发送") }
        }
    }
    // Confirming asks the view model to recall the message and closes the dialog. Dismissing only
    // clears the pending message.
    recallingMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { recallingMessage.value = null },
            title = { Text("撤回消息") },
            text = { Text("撤回后双方都将看不到这条消息。") },
            confirmButton = { TextButton(onClick = { vm.recallDirectMessage(message); recallingMessage.value = null }) { Text("确定撤回") } },
            dismissButton = { TextButton(onClick = { recallingMessage.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Draws one chat message. A recalled message becomes a one-line notice. Any other message gets a
 * bubble aligned to its sender's side, with its text, an attachment button and a status line that
 * depends on its local send state.
 */
@Composable
internal fun DirectMessageBubble(
    message: DirectMessage,
    isOwnMessage: Boolean,
    showRead: Boolean,
    peer: DirectMessagePeer,
    onRetry: () -> Unit,
    onRelated: () -> Unit,
    onRecall: () -> Unit,
    onOpenCardMessage: () -> Unit,
) {
    // A recalled message shows only the notice and returns early, so it never shows an avatar, a
    // bubble or actions.
    if (message.isRecalled) {
        Text(
            if (isOwnMessage) "你撤回了一条消息" else "${peer.nickname}撤回了一条消息",
            color = AppPalette.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        )
        return
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (isOwnMessage) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Incoming messages show the peer's avatar on the left, and tapping it calls onRelated.
        if (!isOwnMessage) Box(Modifier.clickable(onClick = onRelated)) { PeerAvatar(peer, 36.dp) }
        // The width cap of 260dp keeps long text from spanning the screen. The column's alignment
        // puts own messages on the right.
        Column(Modifier.padding(horizontal = 8.dp).widthIn(max = 260.dp), horizontalAlignment = if (isOwnMessage) Alignment.End else Alignment.Start) {
            // The text bubble is skipped for blank content, so a message with only an attachment
            // shows just its button.
            if (message.content.isNotBlank()) Text(
                message.content,
                fontSize = 16.sp,
                color = if (isOwnMessage) Color.White else AppPalette.textPrimary,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isOwnMessage) Color(0xFFFF9900) else Color(0xFFF2F3F5))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            // The button shows for a server attachment or a local one. It is enabled only when the
            // message has a server attachment, so a local-only file shows a disabled button.
            if (message.hasAttachment || message.localAttachment != null) {
                TextButton(onClick = onOpenCardMessage, enabled = message.hasAttachment) { Text("查看附件") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Sending shows a label, and Failed shows the error with a retry. Synced shows the
                // read mark and recall only on the user's own messages.
                when (message.localState) {
                    DirectMessageLocalState.Sending -> Text("发送中", color = AppPalette.textSecondary, fontSize = 11.sp)
                    DirectMessageLocalState.Failed -> {
                        // An empty client error falls back to a generic failure text.
                        Text(message.clientError.ifBlank { "发送失败" }, color = Color(0xFFD14343), fontSize = 11.sp)
                        TextButton(onClick = onRetry) { Text("重试", fontSize = 12.sp) }
                    }
                    DirectMessageLocalState.Synced -> if (isOwnMessage) {
                        if (showRead) Text("已读", color = AppPalette.textSecondary, fontSize = 11.sp)
                        TextButton(onClick = onRecall) { Text("撤回", fontSize = 12.sp) }
                    }
                }
            }
        }
        if (isOwnMessage) PeerAvatar(peer, 36.dp)
    }
}

/** A message time as "yyyy-MM-dd HH:mm" in local time; text that is no instant is shown as sent. */
internal fun displayDirectTime(raw: String): String =
    parseComplianceInstant(raw)?.let { formatDateTime(it).take(16) } ?: raw.replace('T', ' ').take(16)

/** Keeps the editor within the character limit and hands the text on as the draft. */
internal fun directMessageComposerUpdateEditor(
    onValueChange: (String) -> Unit,
    editorValue: MutableState<TextFieldValue>,
    result: TextFieldValue,
) {
    // This runs on every edit and passes the text through the length limit.
    val limited = limitDirectMessageText(result.text)
    // When nothing was cut, the field's own value is kept, including its cursor and selection.
    // When text was cut, a fresh value puts the cursor at the end of the shortened text, so it
    // can't point past the end.
    editorValue.value = if (limited == result.text) result else TextFieldValue(limited, androidx.compose.ui.text.TextRange(limited.length))
    // The draft always gets the limited text, never the raw input.
    onValueChange(limited)
}

