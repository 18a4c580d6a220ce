/*
 * Keeps one local draft file of work-detail documents and per-key draft strings for a single owner
 * and work, plus named backup copies beside it. `read` and `save` share `expected`, the file text
 * last seen or written, as a concurrency token, so a save fails if another editor changed the file
 * in between. Both the draft and backups are written to a `.tmp` file and then atomically moved
 * into place. `read` and `preserveBackup` validate content before trusting it.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.persistence.FS
import com.obrivex.android.persistence.appDataDir
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class WorkDetailsDraftStore(
    private val owner: String,
    private val work: String,
    root: Path = appDataDir().toPath().resolve("work-details-drafts"),
    private val fs: FileSystem = FS,
) {
    init {
        // Blank identifiers are rejected up front, because the pair feeds the hashed file name and
        // the identity check in `read`.
        require(owner.isNotBlank() && work.isNotBlank())
    }

    // One draft file per owner/work pair, named by the SHA-256 of the serialized pair.
    private val path = root.resolve(
        JsonValue.arr(listOf(JsonValue.str(owner), JsonValue.str(work))).serialized()
            .encodeUtf8()
            .sha256()
            .hex() + ".json"
    )
    /**
     * Holds the file text as last read or written, or null when no file existed, and is compared
     * against the disk before each write.
     */
    private var expected: String? = null
    /**
     * Stays false until the first `read` or `save`, so a first `save` adopts whatever is on disk
     * instead of failing.
     */
    private var loaded = false

    private fun raw(): String? =
        if (fs.exists(path)) fs.read(path) { readByteArray().decodeToString(throwOnInvalidSequence = true) } else null

    fun read(): Pair<List<JsonValue>, Map<String, String>>? {
        val text = raw()
        expected = text
        loaded = true
        if (text == null) {
            cleanupInterruptedWrites()
            return null
        }
        val root = JsonValue.parseBackup(text)
        // A file whose owner, work or version 1 doesn't match is treated as an error, not as an
        // empty draft.
        if (root["owner"]?.stringValue != owner || root["work"]?.stringValue != work || root["version"]?.intValue != 1L) {
            error("本地草稿身份不匹配")
        }
        // Each "media" document's content is parsed only so that malformed JSON throws here; the
        // result is discarded.
        root["documents"]?.arrayValue?.filter { it.text("key") == "media" }?.forEach {
            JsonValue.parseBackup(it.text("content"))
        }
        val documents = checkedWorkDetailsDocuments(
            JsonValue.obj(
                mapOf("id" to JsonValue.str(work), "documents" to (root["documents"] ?: JsonValue.Null))
            ),
            work
        )
        val drafts = root["drafts"]?.objectValue ?: error("本地草稿不完整")
        drafts["media"]?.stringValue?.let {
            JsonValue.parseBackup(it)
            checkedWorkMediaContent(it)
        }
        // Every draft value must be a string, or the whole read fails.
        val values = drafts.mapValues { it.value.stringValue ?: error("本地草稿内容损坏") }
        // Leftover temp files are only removed after a successful parse, so a failed read leaves
        // them in place.
        cleanupInterruptedWrites()
        return documents to values
    }

    private fun cleanupInterruptedWrites() {
        runCatching {
            val parent = path.parent!!
            if (!fs.exists(parent)) return@runCatching
            fs.list(parent)
                .filter {
                    // Matches the draft's own `.tmp` file and the `.tmp` files of its backups,
                    // never finished backups.
                    it.name == "${path.name}.tmp" || (it.name.startsWith("${path.name}.backup-") && it.name.endsWith(".tmp"))
                }
                .forEach { runCatching { fs.delete(it) } }
        }
    }

    fun preserveBackup(text: String) {
        decodeWorkDetailsBackup(text, owner, work)
        if (loaded && raw() != expected) error("草稿已在其他页面更新，当前修改已保留")
        // The backup name ends in the SHA-256 of the text, so identical text always maps to the
        // same file.
        val backup = path.parent!!.resolve("${path.name}.backup-${text.encodeUtf8().sha256().hex()}")
        if (fs.exists(backup)) {
            // An existing backup with this name must hold exactly this text; otherwise `check`
            // throws.
            check(fs.read(backup) { readUtf8() } == text)
            return
        }
        fs.createDirectories(path.parent!!)
        val temp = path.parent!!.resolve("${backup.name}.tmp")
        try {
            fs.write(temp) { writeUtf8(text) }
            fs.atomicMove(temp, backup)
        } finally {
            // After a successful move the temp file is gone, and the failed delete is ignored.
            runCatching { fs.delete(temp) }
        }
    }

    fun backups(): List<String> {
        val parent = path.parent!!
        if (!fs.exists(parent)) return emptyList()
        return fs.list(parent)
            .filter { it.name.startsWith("${path.name}.backup-") && !it.name.endsWith(".tmp") }
            .sortedByDescending { fs.metadata(it).lastModifiedAtMillis ?: 0L }
            .map { it.name }
    }

    fun backupTime(key: String): Long? {
        // Keys must name one of this draft's finished backups in the same directory, with no path
        // separators.
        check(
            key.startsWith("${path.name}.backup-") &&
                !key.contains('/') &&
                !key.contains('\\') &&
                !key.endsWith(".tmp")
        )
        return fs.metadata(path.parent!!.resolve(key)).lastModifiedAtMillis
    }

    fun readBackup(key: String): String {
        check(
            key.startsWith("${path.name}.backup-") &&
                !key.contains('/') &&
                !key.contains('\\') &&
                !key.endsWith(".tmp")
        )
        val backup = path.parent!!.resolve(key)
        // An unknown size counts as too large.
        check((fs.metadata(backup).size ?: Long.MAX_VALUE) <= DETAILS_BACKUP_LIMIT) { "备份文件过大" }
        return fs.read(backup) { readUtf8() }
    }

    fun deleteBackup(key: String, expectedText: String) {
        check(
            key.startsWith("${path.name}.backup-") &&
                !key.contains('/') &&
                !key.contains('\\') &&
                !key.endsWith(".tmp")
        )
        val backup = path.parent!!.resolve(key)
        // The backup is only deleted if it still holds the text the caller last read.
        check(fs.read(backup) { readUtf8() } == expectedText) { "备份已变化，请重新读取" }
        fs.delete(backup)
    }

    fun save(documents: List<JsonValue>, drafts: Map<String, String>) {
        val current = raw()
        if (loaded) {
            if (current != expected) error("草稿已在其他编辑页面更新，当前修改仍保留，请勿退出")
        } else {
            expected = current
            loaded = true
        }
        if (drafts.isEmpty()) {
            // Emptying all drafts removes the file, and `expected` becomes null, matching what
            // `raw` will return next.
            if (fs.exists(path)) fs.delete(path)
            runCatching { fs.delete(path.parent!!.resolve("${path.name}.tmp")) }
            expected = null
            return
        }
        val text = JsonValue.obj(
            mapOf(
                "version" to JsonValue.int(1),
                "owner" to JsonValue.str(owner),
                "work" to JsonValue.str(work),
                "documents" to JsonValue.arr(documents),
                "drafts" to JsonValue.obj(drafts.mapValues { JsonValue.str(it.value) }),
            )
        ).serialized()
        // Identical content skips the write entirely.
        if (text == expected) return
        fs.createDirectories(path.parent!!)
        val temp = path.parent!!.resolve("${path.name}.tmp")
        try {
            fs.write(temp) { writeUtf8(text) }
            fs.atomicMove(temp, path)
        } finally {
            runCatching { fs.delete(temp) }
        }
        // `expected` only advances after the move succeeds, so a failed write leaves the old token
        // in place.
        expected = text
    }
}
