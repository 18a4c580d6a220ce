package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obrivex.android.platform.OfficialAnnouncement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class AnnouncementInbox(
    val source: AnnouncementSource,
    val receipts: AnnouncementReceipts,
) {
    var presentation by mutableStateOf<AnnouncementPresentation?>(null)
        private set

    var hasNewAnnouncement by mutableStateOf(false)
        private set

    private var generation = 0L
    private var latest: OfficialAnnouncement? = null

    suspend fun openDetail(id: String) {
        // Each open, close or check increments generation, so a result that arrives after a newer
        // call is dropped.
        val token = ++generation
        val detailed = source.detail(id) ?: return
        // Throws if the coroutine was cancelled while the detail was loading.
        currentCoroutineContext().ensureActive()
        if (token != generation) return

        hasNewAnnouncement = false
        receipts.markEntryVisited(detailed)
        presentation = AnnouncementPresentation(detailed)
    }

    fun openLatest() {
        ++generation
        hasNewAnnouncement = false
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
        // Entries are recorded as visited only while a presentation is showing.
        if (presentation == null) return

        // A blank id counts as no announcement.
        latest = items.firstOrNull()?.takeIf { it.id.isNotBlank() }
        latest?.let(receipts::markEntryVisited)
        hasNewAnnouncement = false
    }

    suspend fun checkForUnread() {
        // The unread badge is not refreshed while the inbox is open.
        if (presentation != null) return

        val token = ++generation
        val newest = source.page(0).firstOrNull()?.takeIf { it.id.isNotBlank() }
        currentCoroutineContext().ensureActive()
        if (token != generation) return

        latest = newest
        hasNewAnnouncement = newest != null && !receipts.hasVisitedEntry(newest)
    }
}
