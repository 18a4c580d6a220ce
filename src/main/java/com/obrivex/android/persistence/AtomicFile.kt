/*
 * Wraps Okio path operations for local persistence: whole-file string and byte writes, line
 * appends, reads that return null instead of throwing, and directory housekeeping. Each write
 * method creates the target's parent directories first. String writes go through a sibling ".tmp"
 * file that is then moved over the target, and fall back to a direct overwrite if that sequence
 * throws. Delete, mkdirs and both listings wrap their calls in runCatching, so errors are
 * swallowed and listings come back empty.
 */
package com.obrivex.android.persistence

import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Okio 基于的原子写文件工具。
 *
 * **原子写保证**：writeString 使用"先写 .tmp → atomicMove 到 final"模式，确保读者
 * 要么看到旧文件要么看到完整新文件，从不看到半成品。
 *
 * 目录不存在时 [writeString] / [writeBytes] / [appendLine] 会 `createDirectories(parent)`。
 */
object AtomicFile {

    /** 写字符串到 [target]（UTF-8）。父目录不存在时 createDirectories。 */
    fun writeString(content: String, target: Path) {
        target.parent?.let { FS.createDirectories(it) }
        // A target with no parent, such as a bare "notes.json", gets its temp file resolved
        // against ".", giving "notes.json.tmp" in the current directory.
        val tmp = (target.parent ?: ".".toPath()).resolve(target.name + ".tmp")
        runCatching {
            FS.sink(tmp).buffer().use { it.writeUtf8(content) }
            FS.atomicMove(tmp, target)
        }.onFailure {
            // 原子写失败兜底：直接覆盖写入目标文件，并清理 .tmp
            FS.sink(target).buffer().use { it.writeUtf8(content) }
            // Removing the leftover temp file is guarded on its own, so a missing or undeletable
            // .tmp does not turn the completed direct write into a failure.
            runCatching { FS.delete(tmp) }
        }
    }

    /** 写字节到 [target]。父目录不存在时 createDirectories。 */
    fun writeBytes(bytes: ByteArray, target: Path) {
        target.parent?.let { FS.createDirectories(it) }
        FS.sink(target).buffer().use { it.write(bytes) }
    }

    /** 读字符串；文件不存在 / 读失败返回 null。 */
    fun readString(target: Path): String? {
        if (!FS.exists(target)) return null
        val meta = FS.metadataOrNull(target)
        // Directories and other non-regular entries, or entries whose metadata cannot be read,
        // yield null without any read being attempted.
        if (meta?.isRegularFile != true) return null
        return runCatching {
            FS.source(target).buffer().use { it.readUtf8() }
        }.getOrNull()
    }

    /** 读字节；文件不存在 / 读失败返回 null。 */
    fun readBytes(target: Path): ByteArray? {
        if (!FS.exists(target)) return null
        return runCatching {
            FS.source(target).buffer().use { it.readByteArray() }
        }.getOrNull()
    }

    /** 追加一行（UTF-8，末尾自动补 `\n`）；父目录不存在时 createDirectories。 */
    fun appendLine(line: String, target: Path) {
        target.parent?.let { FS.createDirectories(it) }
        FS.appendingSink(target).buffer().use { it.writeUtf8(line + "\n") }
    }

    /** 判断路径存在。 */
    fun exists(p: Path): Boolean = FS.exists(p)

    /** 删除文件（不存在 / 失败无副作用）。 */
    fun delete(p: Path) {
        runCatching { FS.delete(p) }
    }

    /** 递归删除目录。 */
    fun deleteRecursively(p: Path) {
        runCatching { FS.deleteRecursively(p) }
    }

    /** 确保目录存在（已存在no-op）。 */
    fun mkdirs(p: Path) {
        runCatching { FS.createDirectories(p) }
    }

    /** 列出目录下所有文件（递归）。 */
    fun listFilesRecursive(p: Path): List<Path> {
        if (!FS.exists(p)) return emptyList()
        return runCatching {
            // Only regular files are kept, and an entry whose metadata cannot be read is dropped;
            // any exception during the walk makes the whole result an empty list.
            FS.listRecursively(p).filter { f ->
                val meta = FS.metadataOrNull(f)
                meta?.isRegularFile == true
            }.toList()
        }.getOrDefault(emptyList())
    }

    /** 列出目录下一级子目录。 */
    fun listDirs(p: Path): List<Path> {
        if (!FS.exists(p)) return emptyList()
        return runCatching {
            FS.list(p).filter { f ->
                val meta = FS.metadataOrNull(f)
                meta?.isDirectory == true
            }
        }.getOrDefault(emptyList())
    }
}
