/*
 * Reads and writes the topic index as a single JSON array of objects. save rewrites the whole file
 * from the given list, and list rebuilds items from it, skipping entries without an id.
 */
package com.obrivex.android.persistence

import com.obrivex.android.core.JsonValue

class TopicStore(private val layout: WorkspaceLayout) {

    fun list(): List<TopicItem> {
        val text = AtomicFile.readString(layout.topicsIndexFile) ?: return emptyList()
        // Unparsable text, or a top-level value that is not an array, gives an empty list.
        val arr = (JsonValue.parseLenient(text) as? JsonValue.Arr)?.items ?: return emptyList()
        return arr.mapNotNull { t ->
            val id = t.get("id")?.stringValue ?: return@mapNotNull null
            TopicItem(
                id = id,
                title = t.get("title")?.stringValue ?: id,
                pinned = t.get("pinned")?.boolValue ?: false,
                lastActive = t.get("lastActive")?.intValue ?: 0,
            )
        }
    }

    fun save(items: List<TopicItem>) {
        val arr = JsonValue.arr(items.map { t ->
            JsonValue.obj(mapOf(
                "id" to JsonValue.str(t.id),
                "title" to JsonValue.str(t.title),
                "pinned" to JsonValue.bool(t.pinned),
                "lastActive" to JsonValue.int(t.lastActive),
            ))
        })
        AtomicFile.writeString(arr.serialized(false), layout.topicsIndexFile)
    }
}
