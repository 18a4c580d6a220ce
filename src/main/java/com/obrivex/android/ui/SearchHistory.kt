/*
 * Keeps each owner's recent search queries as a JSON string array through the injected read and
 * write functions. Every change loads the current list, applies an update, writes the result back
 * and returns it. A null owner yields an empty list without touching storage. Entries are
 * whitespace-collapsed and capped at 80 characters, with case-insensitive duplicates removed, the
 * newest first and at most 12 kept.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

class SearchHistory(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
) {
    fun load(owner: String?): List<String> {
        if (owner == null) return emptyList()
        // A missing key means no history yet.
        val stored = read(key(owner)) ?: return emptyList()
        // Stored text that is not a JSON array, or holds non-string entries, throws instead of
        // being discarded.
        val loaded = JsonValue.parse(stored).arrayValue
            ?: error("搜索历史读取失败")
        return loaded.mapNotNull {
            val value = it.stringValue ?: error("搜索历史格式异常")
            normalize(value).takeIf { item -> item.isNotBlank() }
        }
            .distinctBy { it.lowercase() }
            .take(12)
    }

    fun add(owner: String?, query: String): List<String> = change(owner) {
        val value = normalize(query)
        // Example: ["Kotlin", "java"] plus " kotlin " gives ["kotlin", "java"]. A blank query
        // still rewrites the unchanged list.
        if (value.isBlank()) it else (listOf(value) + it.filterNot { old -> old.equals(value, true) }).take(12)
    }

    /**
     * Matches exactly and case-sensitively, with no normalizing of the query.
     */
    fun remove(owner: String?, query: String): List<String> = change(owner) { value ->
        value.filterNot { it == query }
    }

    fun clear(owner: String?): List<String> = change(owner) { emptyList() }

    private fun change(owner: String?, update: (List<String>) -> List<String>): List<String> {
        if (owner == null) return emptyList()
        val value = update(load(owner))
        write(key(owner), JsonValue.arr(value.map(JsonValue::str)).serialized(false))
        return value
    }

    // Storage key carries the owner as lowercase hex of its UTF-8 bytes.
    private fun key(owner: String) =
        "search_history_v1_" + owner.encodeToByteArray().joinToString("") { it.toUByte().toString(16).padStart(2, '0') }

    companion object {
        fun limitInput(value: String): String {
            val end = minOf(value.length, 80)
            // Avoids splitting a surrogate pair at the cut. If characters 80 and 81 form one pair,
            // only 79 are kept.
            if (
                end > 0 &&
                end < value.length &&
                value[end - 1].isHighSurrogate() &&
                value[end].isLowSurrogate()
            ) return value.take(end - 1)
            return value.take(end)
        }

        fun normalize(value: String) =
            limitInput(value.trim().replace(Regex("""\s+"""), " "))

        /**
         * A pending login stores nothing, a logged-out user shares "guest", and a logged-in user
         * without an id also stores nothing.
         */
        fun owner(userId: String?, loggedIn: Boolean, pending: Boolean) = when {
            pending -> null
            !loggedIn -> "guest"
            userId.isNullOrBlank() -> null
            else -> "account:${userId.trim()}"
        }
    }
}
