package com.obrivex.android.ui

import com.obrivex.android.platform.KeyValueStore
import com.obrivex.android.platform.OfficialAnnouncement

/**
 * Owns one timestamped read receipt per viewer and announcement. Re-publishing
 * the same platform id with a different `publishAt` therefore becomes unread
 * again.
 */
class AnnouncementReceipts(
    private val store: KeyValueStore,
    accountId: String?
) {
    /**
     * Null or blank account ids share the "guest" owner.
     */
    private val owner = accountId?.takeIf(String::isNotBlank)?.let { "account:$it" } ?: "guest"
    /**
     * The owner's length makes keys unambiguous even with colons, e.g. "guest" gives
     * "announcement_read_v1:5:guest:<id>".
     */
    private fun key(item: OfficialAnnouncement) = "$KEY_PREFIX${owner.length}:$owner:${item.id}"

    /**
     * Blank ids are never read.
     */
    fun isRead(item: OfficialAnnouncement): Boolean =
        item.id.isNotBlank() && store.getString(key(item)) == item.publishAt

    fun markRead(item: OfficialAnnouncement) {
        // Throws IllegalArgumentException for a blank id.
        require(item.id.isNotBlank())
        store.putString(key(item), item.publishAt)
    }

    private fun entryVersion(item: OfficialAnnouncement): String =
        "${item.id.length}:${item.id}:${item.publishAt}"

    /** True if the announcement is read or its entry has been marked visited. */
    fun hasVisitedEntry(item: OfficialAnnouncement): Boolean =
        isRead(item) || store.getString(ENTRY_KEY) == entryVersion(item)

    fun markEntryVisited(item: OfficialAnnouncement) {
        // Only the latest entry is remembered; blank ids are ignored.
        if (item.id.isNotBlank()) store.putString(ENTRY_KEY, entryVersion(item))
    }

    private companion object {
        const val KEY_PREFIX = "announcement_read_v1:"
        // Shared by all owners on this install.
        const val ENTRY_KEY = "announcement_entry_seen_v1"
    }
}
