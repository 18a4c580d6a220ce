/*
 * Sorts work-detail section documents into a fixed display order and reconciles unsaved text
 * drafts against a freshly fetched section list. Both functions match documents by their "key"
 * field. reconcileWorkDetails returns the merged list together with the drafts found to conflict.
 * For a conflicting key, the previous document stays in place of the updated one. A conflicting
 * section that is missing from the update is appended as a non-editable CONFLICT entry.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

fun orderWorkDetailsSections(documents: List<JsonValue>, currentVersion: String): List<JsonValue> {
    val srsOrder = listOf("media", "tagline", "description", "operationGuide", "guide")
    // Ranks the fixed keys 0 to 4, so "guide" gets 4; with currentVersion "2.0", "release:2.0"
    // gets 5, any other "release:" key gets 6 and everything else gets 7.
    fun rank(doc: JsonValue): Int {
        val key = text(doc, "key")
        val srsRank = srsOrder.indexOf(key)
        if (srsRank >= 0) {
            return srsRank
        }
        return when {
            key == "release:$currentVersion" -> 5
            key.startsWith("release:") -> 6
            else -> 7
        }
    }
    // sortedWith is stable, so documents with equal rank keep their input order.
    return documents.sortedWith(Comparator { a, b -> compareValues(rank(a), rank(b)) })
}

fun reconcileWorkDetails(
    previous: List<JsonValue>,
    updated: List<JsonValue>,
    drafts: Map<String, String>,
    savedKey: String? = null,
): Pair<List<JsonValue>, Map<String, String>> {
    val conflictingDrafts = mutableMapOf<String, String>()
    drafts.forEach { (key, draftContent) ->
        val originalContent = previous.firstOrNull { text(it, "key") == key }
        val latestContent = updated.firstOrNull { text(it, "key") == key }
        val savedDraftToIgnore = key == savedKey
        // A draft conflicts only if its section existed before and the draft differs from both old
        // and new content: previous "a", draft "b", latest "c" conflicts, but latest "b" does not.
        // The savedKey draft never conflicts.
        if (!savedDraftToIgnore && originalContent != null && draftContent != text(originalContent, "content") &&
            draftContent != latestContent?.let { text(it, "content") }
        ) {
            conflictingDrafts[key] = draftContent
        }
    }
    val merged = updated.map { latest ->
        val key = text(latest, "key")
        if (conflictingDrafts.containsKey(key)) {
            previous.firstOrNull { text(it, "key") == key } ?: latest
        } else {
            latest
        }
    }.toMutableList()
    // Adding the status fields after the copied fields means they override any existing "status"
    // or "editable" values.
    previous.filter {
        val key = text(it, "key")
        conflictingDrafts.containsKey(key) && updated.none { latest -> text(latest, "key") == key }
    }.forEach { deletedDraftSource ->
        val fields = deletedDraftSource.objectValue ?: emptyMap()
        merged.add(
            JsonValue.obj(
                fields + mapOf(
                    "status" to JsonValue.Str("CONFLICT"),
                    "editable" to JsonValue.Bool(false),
                ),
            ),
        )
    }
    return merged to conflictingDrafts
}
