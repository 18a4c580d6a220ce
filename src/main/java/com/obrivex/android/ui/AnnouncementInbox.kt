/*
 * Tracks, for one account session, whether an unseen official announcement exists and whether its
 * dialog is open. Pages and details come from the source, and visits and reads go to receipts.
 * Every open, close and check bumps a generation counter, and a suspended load whose token no
 * longer matches drops its result. The composable builds the inbox once the runtime arrives and
 * polls every minute while in the foreground.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obrivex.android.platform.OfficialAnnouncement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.obrivex.android.platform.AccountSessionIdentity
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.platform.uiKeyValueStore
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.runtime.provideAppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class AnnouncementInbox(
    val source: AnnouncementSource,
    val receipts: AnnouncementReceipts,
) {
    var presentation by mutableStateOf<AnnouncementPresentation?>(null)
        private set

    var hasNewAnnouncement by mutableStateOf(false)
        private set

    /** Bumped by [reload]; the open dialog loads its page again when it changes. */
    var reloads by mutableStateOf(0)
        private set

    fun reload() {
        reloads++
    }

    /**
     * Each suspending call checks its captured token after resuming. Any later open, close or
     * check makes that token stale.
     */
    private var generation = 0L
    private var latest: OfficialAnnouncement? = null

    suspend fun openDetail(id: String) {
        val token = ++generation
        // A null detail leaves the dialog and the flag as they were.
        val detailed = source.detail(id) ?: return
        currentCoroutineContext().ensureActive()
        if (token != generation) return

        hasNewAnnouncement = false
        receipts.markEntryVisited(detailed)
        presentation = AnnouncementPresentation(detailed)
    }

    fun openLatest() {
        ++generation
        hasNewAnnouncement = false
        // Marks the newest item from the last check or page load as visited, if one was recorded.
        latest?.let(receipts::markEntryVisited)
        presentation = AnnouncementPresentation()
    }

    fun close() {
        ++generation
        presentation = null
    }

    fun acknowledge(item: OfficialAnnouncement) {
        receipts.markRead(item)
        close()
    }

    fun onEntryLoaded(items: List<OfficialAnnouncement>) {
        // Does nothing while the dialog is closed. Otherwise the first item with a non-blank id
        // becomes the latest entry.
        if (presentation == null) return

        latest = items.firstOrNull()?.takeIf { it.id.isNotBlank() }
        latest?.let(receipts::markEntryVisited)
        hasNewAnnouncement = false
    }

    suspend fun checkForUnread() {
        // Skipped while the dialog is open. If the newest item on page 0 was already visited, the
        // flag becomes false. If page 0 is empty, the flag also becomes false.
        if (presentation != null) return

        val token = ++generation
        val newest = source.page(0).firstOrNull()?.takeIf { it.id.isNotBlank() }
        currentCoroutineContext().ensureActive()
        if (token != generation) return

        latest = newest
        hasNewAnnouncement = newest != null && !receipts.hasVisitedEntry(newest)
    }
}

@Composable
fun rememberAnnouncementInbox(): AnnouncementInbox? {
    val runtime by produceState<AppRuntime?>(null) { value = provideAppRuntime() }
    val activeRuntime = runtime ?: return null
    val accountSession: AccountSessionIdentity? by activeRuntime.authStore.accountSession.collectAsState()
    val isForeground by appForegroundState().collectAsState()
    // Keyed on the session, so a different user gets a fresh inbox whose receipts use that userId.
    val inbox = remember(activeRuntime, accountSession) {
        AnnouncementInbox(
            ApiAnnouncementSource(activeRuntime.api),
            AnnouncementReceipts(uiKeyValueStore(), accountSession?.userId)
        )
    }

    // close bumps the generation, so a check still running on the discarded inbox drops its
    // result.
    DisposableEffect(inbox) { onDispose { inbox.close() } }
    LaunchedEffect(inbox, isForeground) {
        if (!isForeground) return@LaunchedEffect
        // A new inbox is created when the account session changes. Check
        // immediately, then once a minute while in the foreground.
        while (true) {
            try {
                // A timeout yields null and changes nothing, because checkForUnread writes state
                // only after the page returns.
                withTimeoutOrNull(15_000) { inbox.checkForUnread() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed check is retried on the next cycle.
            }
            delay(60_000)
        }
    }
    return inbox
}
