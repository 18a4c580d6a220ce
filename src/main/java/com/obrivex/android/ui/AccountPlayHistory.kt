/*
 * Keeps two lists per account in StateFlows: recent plays, capped at 60, and frequently played
 * works, capped at 10. Each change is mirrored to the injected read/write string store as JSON.
 * selectOwner picks the storage scope and reloads both lists, and every other public method does
 * nothing until a non-null owner is set, because scopedKey requires one. addHistory feeds
 * recordFrequentWork, which merges plays of the same work. Deduping, sorting and the 10-item cap
 * run again on load, toggle and save.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.nowEpochMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountPlayHistory(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val now: () -> Long = ::nowEpochMillis,
) {
    /**
     * Null means no storage scope. A blank user id leads here, and so does the initial state.
     */
    private var owner: String? = null
    private val _history = MutableStateFlow<List<HistoryItem>>(emptyList())
    private val _frequentWorks = MutableStateFlow<List<FrequentWorkItem>>(emptyList())

    fun selectOwner(userId: String?) {
        // A null id maps to the shared guest scope. Otherwise, for example, "ab" gives bytes 0x61
        // 0x62 and the owner "account_6162".
        val next = if (userId == null) {
            "guest"
        } else {
            // Hex-encoded UTF-8 bytes of the trimmed id; a blank id leaves no owner.
            userId.trim().takeIf { it.isNotEmpty() }?.let { trimmed ->
                "account_" + trimmed.encodeToByteArray().joinToString("") { byte ->
                    byte.toUByte().toString(16).padStart(2, '0')
                }
            }
        }
        // Selecting the same owner again keeps the current lists without rereading storage.
        if (next == owner) return
        owner = next
        // Both flows are emptied first, so the previous owner's items never stay visible when the
        // new owner is null or a load throws.
        _history.value = emptyList()
        _frequentWorks.value = emptyList()
        if (owner != null) {
            _history.value = runCatching { loadHistory() }.getOrDefault(emptyList())
            _frequentWorks.value = runCatching { loadFrequentWorks() }.getOrDefault(emptyList())
        }
    }

    private fun scopedKey(base: String): String {
        // This throws if no owner is set, so every caller checks owner first. With owner
        // "account_6162" the history key is "ui_history_v2_account_6162".
        val owner = checkNotNull(this.owner)
        return "${base}_v2_$owner"
    }

    val history: StateFlow<List<HistoryItem>>
        get() = _history.asStateFlow()

    fun addHistory(
        title: String,
        cover: String = "",
        url: String = "",
        path: String = "",
        frequentIcon: String = cover,
    ) {
        // Since && binds tighter than ||, a play is rejected when there is no owner, when the
        // title is blank, or when both url and path are blank.
        if (owner == null || title.isBlank() || url.isBlank() && path.isBlank()) return
        // The frequent-works list is updated before the history entry, using the same url and
        // path.
        recordFrequentWork(
            title = title,
            icon = frequentIcon,
            url = url,
            path = path,
        )
        val identityKey = frequentWorkIdentityKey(url, path)
        // Any earlier entry for the same url/path identity is dropped, so each work appears once,
        // at its newest position.
        val filtered = _history.value.filter { frequentWorkIdentityKey(it.url, it.path) != identityKey }
        val next = listOf(HistoryItem(title, cover, url, path, now())) + filtered
        _history.value = next.take(60)
        saveHistory(_history.value)
    }

    fun clearHistory() {
        if (owner == null) return
        _history.value = emptyList()
        saveHistory(emptyList())
        clearFrequentWorks()
    }

    val frequentWorks: StateFlow<List<FrequentWorkItem>>
        get() = _frequentWorks.asStateFlow()

    fun toggleFrequentWorkPinned(key: String) {
        if (owner == null) return
        val cleanKey = key.trim()
        if (cleanKey.isBlank()) return
        val timestamp = now()
        val nextItems = _frequentWorks.value.map { item ->
            if (item.key == cleanKey) {
                // A pinnedAt of 0 means unpinned. Pinning stores the current time, so the most
                // recently pinned item sorts first among pinned ones.
                item.copy(pinnedAt = if (item.pinnedAt > 0L) 0L else timestamp)
            } else {
                item
            }
        }
        val next = sortedFrequentWorks(dedupeFrequentWorks(nextItems)).take(10)
        _frequentWorks.value = next
        saveFrequentWorks(next)
    }

    fun deleteFrequentWork(key: String) {
        if (owner == null) return
        val cleanKey = key.trim()
        if (cleanKey.isBlank()) return
        // If no item has this key, the key itself is used as the group key, so entries whose group
        // falls back to that key are still removed.
        val deletedGroupKey = _frequentWorks.value
            .firstOrNull { it.key == cleanKey }
            ?.let(::frequentWorkGroupKey)
            ?: cleanKey
        // The flow keeps the remaining order as it is. Sorting and the cap are applied only to the
        // saved copy in saveFrequentWorks.
        val next = _frequentWorks.value.filter {
            it.key != cleanKey && frequentWorkGroupKey(it) != deletedGroupKey
        }
        _frequentWorks.value = next
        saveFrequentWorks(next)
    }

    fun clearFrequentWorks() {
        if (owner == null) return
        _frequentWorks.value = emptyList()
        saveFrequentWorks(emptyList())
    }

    private fun recordFrequentWork(title: String, icon: String, url: String, path: String) {
        val identityKey = frequentWorkIdentityKey(url, path)
        if (identityKey.isBlank()) return
        // The group key is taken from a temporary item, so a play can match an existing entry with
        // a different url/path but the same title and icon.
        val groupKey = frequentWorkGroupKey(
            FrequentWorkItem(
                title = title,
                icon = icon,
                url = url,
                path = path,
                playCount = 1L,
                lastPlayedAt = 0L,
            ),
        )
        val timestamp = now()
        val matched = _frequentWorks.value.firstOrNull { item ->
            item.key == identityKey || frequentWorkGroupKey(item) == groupKey
        }
        // A match keeps its own url and path. Only the title, icon, count and time change, and a
        // blank new title or icon keeps the old one. A count of 3 becomes 4.
        val recorded = matched?.copy(
            title = title.ifBlank { matched.title },
            icon = icon.ifBlank { matched.icon },
            playCount = matched.playCount + 1,
            lastPlayedAt = timestamp,
        ) ?: FrequentWorkItem(
            title = title,
            icon = icon,
            url = url,
            path = path,
            playCount = 1,
            lastPlayedAt = timestamp,
        )
        // The recorded item goes first, and every entry it stands for is removed from the rest by
        // identity key or group key.
        val merged = listOf(recorded) + _frequentWorks.value.filter { current ->
            current.key != identityKey && frequentWorkGroupKey(current) != groupKey
        }
        val next = sortedFrequentWorks(dedupeFrequentWorks(merged)).take(10)
        _frequentWorks.value = next
        saveFrequentWorks(next)
    }

    private fun loadHistory(): List<HistoryItem> {
        val raw = read(scopedKey("ui_history")) ?: return emptyList()
        return runCatching {
            // Entries without a string title are dropped, and missing fields become empty strings
            // or 0. Bad JSON or a non-array value gives an empty list.
            JsonValue.parse(raw).arrayValue?.mapNotNull { value ->
                HistoryItem(
                    title = value["title"]?.stringValue ?: return@mapNotNull null,
                    cover = value["cover"]?.stringValue.orEmpty(),
                    url = value["url"]?.stringValue.orEmpty(),
                    path = value["path"]?.stringValue.orEmpty(),
                    time = value["time"]?.intValue ?: 0,
                )
            }.orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun saveHistory(items: List<HistoryItem>) {
        val payload = JsonValue.arr(
            items.map { item ->
                JsonValue.obj(
                    mapOf(
                        "title" to JsonValue.str(item.title),
                        "cover" to JsonValue.str(item.cover),
                        "url" to JsonValue.str(item.url),
                        "path" to JsonValue.str(item.path),
                        "time" to JsonValue.int(item.time),
                    ),
                )
            },
        )
        write(scopedKey("ui_history"), payload.serialized(false))
    }

    /**
     * Pinned items come first, then items with more plays, then more recent ones. For example, an
     * unpinned item with 5 plays ranks above one with 2 plays that was played later.
     */
    private fun sortedFrequentWorks(items: List<FrequentWorkItem>): List<FrequentWorkItem> =
        items.sortedWith(
            compareByDescending<FrequentWorkItem> { it.pinnedAt }
                .thenByDescending { it.playCount }
                .thenByDescending { it.lastPlayedAt },
        )

    private fun loadFrequentWorks(): List<FrequentWorkItem> {
        val raw = read(scopedKey("ui_frequent_works")) ?: return emptyList()
        return runCatching {
            JsonValue.parse(raw).arrayValue?.mapNotNull { value ->
                val title = value["title"]?.stringValue ?: return@mapNotNull null
                val url = value["url"]?.stringValue.orEmpty()
                val path = value["path"]?.stringValue.orEmpty()
                // Stored items with neither url nor path are skipped, matching the rule in
                // addHistory.
                if (url.isBlank() && path.isBlank()) return@mapNotNull null
                FrequentWorkItem(
                    title = title,
                    icon = value["icon"]?.stringValue.orEmpty(),
                    url = url,
                    path = path,
                    playCount = value["playCount"]?.intValue ?: 0,
                    lastPlayedAt = value["lastPlayedAt"]?.intValue ?: 0,
                    pinnedAt = value["pinnedAt"]?.intValue ?: 0,
                )
            }?.let { items -> sortedFrequentWorks(dedupeFrequentWorks(items)).take(10) }.orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun saveFrequentWorks(items: List<FrequentWorkItem>) {
        // The list is deduped, sorted and capped again before writing, so the stored order can
        // differ from the order the flow holds after deleteFrequentWork.
        val deduped = sortedFrequentWorks(dedupeFrequentWorks(items)).take(10)
        val payload = JsonValue.arr(
            deduped.map { item ->
                JsonValue.obj(
                    mapOf(
                        "title" to JsonValue.str(item.title),
                        "icon" to JsonValue.str(item.icon),
                        "url" to JsonValue.str(item.url),
                        "path" to JsonValue.str(item.path),
                        "playCount" to JsonValue.int(item.playCount),
                        "lastPlayedAt" to JsonValue.int(item.lastPlayedAt),
                        "pinnedAt" to JsonValue.int(item.pinnedAt),
                    ),
                )
            },
        )
        write(scopedKey("ui_frequent_works"), payload.serialized(false))
    }

    private fun dedupeFrequentWorks(items: List<FrequentWorkItem>): List<FrequentWorkItem> =
        items.groupBy(::frequentWorkGroupKey)
            .filterKeys { it.isNotBlank() }
            .values
            .map { group ->
                val representative = group.maxByOrNull { it.lastPlayedAt } ?: group.first()
                // The title and icon come from the first member with a non-blank value, so a blank
                // newer entry does not erase them.
                val titleSource = group.firstOrNull { it.title.isNotBlank() } ?: representative
                val iconSource = group.firstOrNull { it.icon.isNotBlank() } ?: representative
                representative.copy(
                    title = titleSource.title,
                    icon = iconSource.icon,
                    playCount = group.sumOf { it.playCount.coerceAtLeast(0) }.coerceAtLeast(1),
                    lastPlayedAt = group.maxOf { it.lastPlayedAt },
                    pinnedAt = group.maxOf { it.pinnedAt },
                )
            }

    private fun frequentWorkGroupKey(item: FrequentWorkItem): String {
        // The title is trimmed and lowercased and the icon trimmed, so "Song " and "song" with the
        // same icon fall into one visual group. Without both, the item's own key is used.
        val title = item.title.trim().lowercase()
        val icon = item.icon.trim()
        if (title.isNotBlank() && icon.isNotBlank()) return "visual:$title|$icon"
        return item.key
    }

}
