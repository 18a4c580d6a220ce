/*
 * Stores one owner's draft snapshot as JSON in a file named by the owner's SHA-256 hex, guarded by
 * a revision counter. read adopts the stored revision; save writes only while the file's revision
 * still equals it, then increments it. Values round-trip through encode and decode as strings,
 * booleans, integers and nested lists.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.persistence.FS
import com.obrivex.android.persistence.appDataDir
import okio.ByteString.Companion.encodeUtf8
import okio.Path
import okio.buffer
import okio.Path.Companion.toPath

/** Persists the draft snapshot of one owner as JSON, replacing the file atomically. */
class WorkCommentDraftStore(
    private val owner: String,
    root: Path = appDataDir().toPath().resolve("work-comment-drafts"),
) {
    /**
     * Starts at 0, which matches the case where no file exists yet.
     */
    private var revision = 0L
    private val path = root.resolve(
        owner.encodeUtf8().sha256().hex() + ".json",
    )

    /**
     * Returns null when no file exists; a wrong version or owner, or a missing snapshot, throws.
     */
    fun read(): List<Any>? {
        if (!FS.exists(path)) return null
        val text = FS.source(path).buffer().use { it.readUtf8() }
        val root = JsonValue.parse(text)
        if (root.get("version")?.intValue != 1L ||
            root.get("owner")?.stringValue != owner
        ) {
            throw IllegalArgumentException("图片草稿记录无法识别")
        }
        val value = root.get("snapshot")
            ?: throw IllegalStateException("图片草稿记录不完整")
        val decoded = decode(value) as List<Any>
        revision = root.get("revision")?.intValue ?: 0L
        return decoded
    }

    fun save(snapshot: List<Any?>) {
        val stored = if (FS.exists(path)) {
            FS.source(path).buffer().use { JsonValue.parse(it.readUtf8()) }
                .get("revision")?.intValue ?: 0L
        }
        else 0L
        // Example: two instances both read revision 3. The first save writes 4, so the second
        // finds 4 against its 3 and throws IllegalStateException.
        check(stored == revision) {
            "草稿已在其他页面更新，请关闭后重新打开评论"
        }
        val root = JsonValue.obj(
            mapOf(
                "revision" to JsonValue.int(revision + 1),
                "version" to JsonValue.int(1),
                "owner" to JsonValue.str(owner),
                "snapshot" to encode(snapshot),
            ),
        )
        FS.createDirectories(path.parent!!)
        val temp = path.parent!!.resolve(path.name + ".tmp")
        FS.sink(temp).buffer().use { it.writeUtf8(root.serialized()) }
        // Writing a temporary file and then moving it over the target keeps readers from seeing a
        // half-written draft.
        FS.atomicMove(temp, path)
        revision += 1
    }

    private fun encode(value: Any): JsonValue = when (value) {
        is String -> JsonValue.str(value)
        is Boolean -> JsonValue.bool(value)
        is Int -> JsonValue.int(value)
        is Long -> JsonValue.int(value)
        is List<*> -> JsonValue.arr(value.map { encode(requireNotNull(it)) })
        else -> error("Unsupported draft field")
    }

    private fun decode(value: JsonValue): Any = when (value) {
        is JsonValue.Arr -> (value.arrayValue ?: emptyList()).map(::decode)
        is JsonValue.Str -> value.stringValue ?: ""
        is JsonValue.Bool -> value.boolValue ?: false
        is JsonValue.Num -> (value.intValue ?: 0L).let { if (it.toInt().toLong() == it) it.toInt() else it }
        else -> error("图片草稿记录损坏")
    }
}
