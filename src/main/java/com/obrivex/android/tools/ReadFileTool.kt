/*
 * Reads a workspace file and returns a window of its lines, each prefixed with its 1-based line
 * number and a tab. Files over 1 MiB are refused unless the caller passes limit. Output longer
 * than 40,000 characters is cut, and a note asks the caller to narrow the range.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.IntegerSchema
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.FsPaths

/** 读文件：按行范围（offset/limit）。 */
class ReadFileTool(private val fs: FsPaths) : Tool {
    override val name = "read_file"
    override val description = "读取文件内容。可选 offset/limit 按行范围读取。"
    override val readOnly = true

    companion object {
        private const val MAX_FILE_BYTES = 1024 * 1024
        private const val DEFAULT_LINE_LIMIT = 400
        private const val MAX_LINE_LIMIT = 1000
        private const val MAX_RETURNED_CHARS = 40_000
    }

    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "path" to StringSchema("文件路径"),
            "offset" to IntegerSchema("起始行(从1开始)", nullable = true),
            "limit" to IntegerSchema("最多读取行数", nullable = true),
        ),
        required = listOf("path"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val rawPath = args["path"]?.stringValue.orEmpty()
        val path = fs.resolve(rawPath)
        // The bytes are used only to get the file size.
        val size = AtomicFile.readBytes(path)?.size
            ?: return "Error: 文件不存在或无法读取: $rawPath"
        // Any limit value, even a small one, bypasses the size refusal.
        if (size > MAX_FILE_BYTES && args["limit"] == null) {
            return "Error: 文件超过 ${MAX_FILE_BYTES / 1024}KB。请用 offset/limit 分段读取。"
        }
        val onlyText = AtomicFile.readString(path)
            ?: return "Error: 文件不存在或无法读取: $rawPath"

        // An offset below 1 becomes 1; an offset past the last line gives an empty slice and an
        // empty result.
        val offset = (args["offset"]?.intValue ?: 1L).toInt().coerceAtLeast(1)
        val limit = (args["limit"]?.intValue?.toInt() ?: DEFAULT_LINE_LIMIT).coerceIn(1, MAX_LINE_LIMIT)
        val lines = onlyText.split("\n")
        val slice = lines.drop(offset - 1).take(limit)
        // Adding offset restores absolute line numbers, so the first returned line shows "10\t" in
        // the example above.
        val clipped = slice.mapIndexed { i, ln -> "${i + offset}\t$ln" }.joinToString("\n")
        // The cap counts characters of the numbered output, so a line can be cut mid-way.
        return if (clipped.length > MAX_RETURNED_CHARS) {
            clipped.take(MAX_RETURNED_CHARS) + "\n…（已截断，请用 offset/limit 缩小范围）"
        } else {
            clipped
        }
    }
}
