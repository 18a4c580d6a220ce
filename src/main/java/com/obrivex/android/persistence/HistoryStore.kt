/*
 * Stores each topic's message history as JSON lines, one encoded message per line. load decodes
 * the file line by line and drops lines it cannot use. append first checks whether the file needs
 * rotating, then appends each message in order.
 */
package com.obrivex.android.persistence

import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.LlmMessage
import com.obrivex.android.platform.nowEpochMillis
import okio.Path

class HistoryStore(private val layout: WorkspaceLayout) {

    /** 按行解析 JSON，跳过空行以及解析或解码失败的行。 */
    fun load(topicId: String): List<LlmMessage> {
        // A history file that yields no text gives an empty history.
        val text = AtomicFile.readString(layout.historyFile(topicId)) ?: return emptyList()
        return text.split("\n").mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            JsonValue.parseLenient(line)?.let { HistoryCodec.decode(it) }
        }
    }

    fun append(topicId: String, messages: List<LlmMessage>) {
        val file = layout.historyFile(topicId)
        // Rotation is checked once per call, before writing, so a large batch can push the live
        // file well past 5000 lines.
        rotateIfNeeded(topicId, file)
        for (msg in messages) {
            AtomicFile.appendLine(HistoryCodec.encode(msg).serialized(false), file)
        }
    }

    fun clear(topicId: String) = AtomicFile.delete(layout.historyFile(topicId))

    /** 非空行达到 5000 行时整文件旋转为 history.{时间戳}.jsonl。 */
    private fun rotateIfNeeded(topicId: String, file: Path) {
        val content = AtomicFile.readString(file) ?: return
        val lineCount = content.lineSequence().count { it.isNotBlank() }
        if (lineCount < 5000) return
        // The rotated copy sits beside history.jsonl under an epoch-millisecond name, and load
        // never reads it.
        val rotated = layout.topicDir(topicId).resolve("history.${nowEpochMillis()}.jsonl")
        AtomicFile.writeString(content, rotated)
        // Writing the copy before deleting keeps the content in at least one file throughout.
        AtomicFile.delete(file)
    }
}
