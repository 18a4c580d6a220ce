/*
 * Stores each topic's artifacts as one JSON object per line and rewrites the whole file on every
 * record call. record reads the current list, drops entries that clash with the new one, appends
 * it and writes through AtomicFile. list parses each line on its own, so one bad line never hides
 * the rest. pinned looks up the id in the pin file against list.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.JsonValue
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout

/**
 * Per-topic artifact registry in topics/<id>/artifacts.jsonl. A record replaces an earlier one
 * with the same id or the same relative path; the pinned artifact's id is in pinned_artifact.txt.
 */
class ArtifactStore(private val layout: WorkspaceLayout) {

    /**
     * Serializes record's read-modify-write on this instance, so two concurrent calls cannot drop
     * each other's entry; list and pinned take no lock.
     */
    @Synchronized
    fun record(r: ArtifactRecord) {
        // Example: a sits at path x and b at path y; recording c at path x removes a and leaves b
        // then c, so the newest record is always last.
        val rest = list(r.topicId).filterNot { it.id == r.id || it.relativePath == r.relativePath }
        val text = (rest + r).joinToString("") { encode(it).serialized() + "\n" }
        AtomicFile.writeString(text, layout.artifactsFile(r.topicId))
    }

    fun list(topicId: String): List<ArtifactRecord> {
        val text = AtomicFile.readString(layout.artifactsFile(topicId)) ?: return emptyList()
        // Blank lines, unparsable lines and lines without a string id are skipped. Other missing
        // fields fall back to empty text, the given topicId, a kind guessed from name, and size 0.
        return text.lineSequence().filter { it.isNotBlank() }.mapNotNull { line ->
            val o = JsonValue.parseLenient(line) ?: return@mapNotNull null
            val id = o["id"]?.stringValue ?: return@mapNotNull null
            val name = o["name"]?.stringValue.orEmpty()
            ArtifactRecord(
                id = id,
                topicId = o["topicId"]?.stringValue ?: topicId,
                slug = o["slug"]?.stringValue.orEmpty(),
                name = name,
                relativePath = o["relativePath"]?.stringValue.orEmpty(),
                summary = o["summary"]?.stringValue.orEmpty(),
                kind = o["kind"]?.stringValue ?: guessKind(name),
                sizeBytes = o["sizeBytes"]?.intValue ?: 0L,
            )
        }.toList()
    }

    fun pinned(topicId: String): ArtifactRecord? {
        // An absent or blank pin file means no pin, and an id no longer in the list gives null.
        val id = AtomicFile.readString(layout.pinnedArtifactFile(topicId))?.trim()?.ifEmpty { null } ?: return null
        return list(topicId).lastOrNull { it.id == id }
    }

    private fun encode(r: ArtifactRecord): JsonValue = JsonValue.obj(linkedMapOf(
        "id" to JsonValue.str(r.id),
        "topicId" to JsonValue.str(r.topicId),
        "slug" to JsonValue.str(r.slug),
        "name" to JsonValue.str(r.name),
        "relativePath" to JsonValue.str(r.relativePath),
        "summary" to JsonValue.str(r.summary),
        "kind" to JsonValue.str(r.kind),
        "sizeBytes" to JsonValue.int(r.sizeBytes),
    ))
}
