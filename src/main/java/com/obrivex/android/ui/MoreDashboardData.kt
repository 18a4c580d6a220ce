/*
 * Builds the state for a dashboard that shows official discovery picks, the user's frequent works
 * and a three-item preview of messages and notifications. rememberMoreDashboardState ties a
 * DiscoveryFeedController to the composition and runs it only while the dashboard is visible and
 * the app is in the foreground. While active and logged in, it polls messages every 30 seconds and
 * resolves listings for frequent works that point at a work link. Previews come from
 * moreMessagePreviews, which uses messageInboxItems to merge conversations with grouped
 * notifications and order them. The retry callbacks refresh the feed or restart the message
 * polling.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.DirectMessageConversation
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.runtime.provideAppRuntime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun rememberMoreDashboardState(
    vm: AppViewModel,
    visible: Boolean,
): MoreDashboardState {
    val scope = rememberCoroutineScope()
    // The controller is rebuilt only when the scope changes. Its loader ignores both arguments and
    // always fetches official picks.
    val controller = remember(scope) {
        DiscoveryFeedController(scope) { _, _ ->
            officialPicksPage(provideAppRuntime().api.officialPicks())
        }
    }
    // Closing on dispose keeps a replaced or abandoned controller from continuing its work.
    DisposableEffect(controller) { onDispose { controller.close() } }
    val discovery by controller.state.collectAsState()
    val foreground by appForegroundState().collectAsState()
    val active = visible && foreground
    // This effect relaunches whenever active flips, so the controller pauses or resumes with
    // visibility and the foreground state.
    LaunchedEffect(controller, active) { controller.setActive(DiscoveryQuery(RealDiscoveryShelf.Official), active) }

    val loggedIn by vm.loggedIn.collectAsState()
    val generation by vm.accountUiGeneration.collectAsState()
    val inbox by vm.directConversations.collectAsState()
    val notifications by vm.systemMessages.collectAsState()
    val inboxLoading by vm.directConversationsLoading.collectAsState()
    val notificationsLoading by vm.systemMessagesLoading.collectAsState()
    val inboxError by vm.directConversationsError.collectAsState()
    val notificationsError by vm.systemMessagesError.collectAsState()
    val directUnread by vm.directUnreadCount.collectAsState()
    val notificationUnread by vm.notificationUnreadCount.collectAsState()
    val frequentWorks by AppSettings.frequentWorks.collectAsState()
    // Keying on generation drops listings that were resolved for the previous account when the
    // account changes.
    val frequentListings = remember(generation) { mutableStateOf<Map<String, AppListing>>(emptyMap()) }
    // Resolve app listings for frequent works that point at a work link.
    LaunchedEffect(active, generation, frequentWorks.map(FrequentWorkItem::key)) {
        if (!active) return@LaunchedEffect
        frequentWorks.forEach { work ->
            if (work.key in frequentListings.value || !work.url.startsWith("wovoon-work:")) return@forEach
            // For example, "wovoon-work: 42 " yields the appId "42". An id that is blank after
            // trimming is skipped.
            val appId = work.url.removePrefix("wovoon-work:").trim()
            if (appId.isBlank()) return@forEach
            try {
                val listing = provideAppRuntime().api.listingSnapshot(appId)
                // A null listing or one whose id differs is left unresolved and is tried again on
                // the next launch of the effect.
                if (listing != null && listing.id == appId) {
                    // Assigning a new map, rather than changing the old one, lets Compose see the
                    // change.
                    frequentListings.value = frequentListings.value + (work.key to listing)
                }
            } catch (e: CancellationException) {
                // Rethrowing lets a change of effect key stop the loop. Without it, the generic
                // catch below would swallow the cancellation.
                throw e
            } catch (e: Exception) {
                // The listing stays unresolved; the next work is tried.
            }
        }
    }
    val pinnedIds by AppSettings.pinnedDirectConversationIds.collectAsState()
    // Incrementing this tick relaunches the polling effect, which refreshes at once instead of
    // waiting out the delay.
    var messageRefreshTick by remember { mutableIntStateOf(0) }

    // Poll messages while the dashboard is active and the user is logged in.
    LaunchedEffect(vm, active, loggedIn, generation, messageRefreshTick) {
        if (!active || !loggedIn) return@LaunchedEffect
        while (isActive) {
            // The loading state shows only while no notifications are held; later rounds refresh
            // quietly.
            vm.refreshSystemMessages(showLoading = notifications.isEmpty())
            vm.refreshDirectConversations()
            // A change to any effect key cancels this wait and starts a fresh round.
            delay(30_000L)
        }
    }

    // Recomputed only when an input changes. pinnedIds becomes a set so that membership checks
    // stay cheap.
    val messages = remember(
        loggedIn,
        generation,
        inbox,
        notifications,
        pinnedIds,
    ) {
        moreMessagePreviews(
            loggedIn = loggedIn,
            conversations = inbox,
            notifications = notifications,
            pinnedConversationIds = pinnedIds.toSet(),
        )
    }

    val refreshDiscovery = remember(controller) { controller::refresh }
    // Remembered without keys, so the callback keeps the same identity across recompositions.
    val refreshMessages = remember { { messageRefreshTick += 1 } }
    return MoreDashboardState(
        frequentWorks = frequentWorks,
        featuredWorks = discovery.entries.map { it.app },
        featuredLoading = discovery.loading || (!discovery.loaded && discovery.error == null),
        featuredError = discovery.error,
        messages = messages,
        messagesLoading = loggedIn && (inboxLoading || notificationsLoading),
        messagesError = if (loggedIn) inboxError ?: notificationsError else null,
        loggedIn = loggedIn,
        notificationUnreadCount = if (loggedIn) notificationUnread.coerceAtLeast(0) else 0,
        directUnreadCount = if (loggedIn) directUnread.coerceAtLeast(0) else 0,
        retryFeatured = refreshDiscovery,
        retryMessages = refreshMessages,
        frequentListings = frequentListings.value,
        featuredSlots = discovery.officialSlots,
    )
}

internal fun moreMessagePreviews(
    loggedIn: Boolean,
    conversations: List<DirectMessageConversation>,
    notifications: List<SystemMessage>,
    pinnedConversationIds: Set<String>,
): List<MoreMessagePreview> {
    // A logged-out user gets no previews, even if stale conversations or notifications are still
    // held.
    if (!loggedIn) return emptyList()
    // The top three are taken after sorting, so pinned conversations claim slots first. A
    // notification preview takes its body from the latest title and body, drops blank parts and
    // joins the rest with a full-width colon.
    return messageInboxItems(
        conversations = conversations,
        groups = groupSystemNotifications(notifications),
        pinnedConversationIds = pinnedConversationIds,
    ).take(3).map { item ->
        when (item) {
            is DirectConversationListItem.Conversation -> {
                val conversation = item.conversation
                MoreMessagePreview(
                    key = item.key,
                    title = conversation.peer.nickname,
                    body = conversation.previewText(),
                    timeLabel = displayDirectTime(conversation.updatedAt),
                    avatarUrl = conversation.peer.avatarUrl,
                    unreadCount = conversation.unreadCount,
                    conversation = conversation,
                )
            }
            is DirectConversationListItem.Notification -> MoreMessagePreview(
                key = item.key,
                title = item.group.source,
                body = listOf(item.group.latest.title, item.group.latest.body)
                    .filter(String::isNotBlank)
                    .joinToString("："),
                timeLabel = displayDirectTime(item.group.latest.timeLabel),
                unreadCount = item.group.unreadCount,
                notificationSource = item.group.source,
            )
        }
    }
}

/** The inbox as the messages list orders it: pinned conversations first, then newest first. */
internal fun messageInboxItems(
    conversations: List<DirectMessageConversation>,
    groups: List<SystemNotificationGroup>,
    pinnedConversationIds: Set<String>,
): List<DirectConversationListItem> =
    (conversations.map { DirectConversationListItem.Conversation(it) } + groups.map { DirectConversationListItem.Notification(it) })
        .sortedWith(
            compareByDescending<DirectConversationListItem> { it is DirectConversationListItem.Conversation && it.conversation.id in pinnedConversationIds }
                .thenByDescending { it.sortKey },
        )

/** The line a conversation row shows: the server's preview, else the last message's text. */
internal fun DirectMessageConversation.previewText(): String =
    lastMessagePreview.ifBlank { lastMessage?.content.orEmpty() }
