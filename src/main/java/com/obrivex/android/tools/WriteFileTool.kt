/*
 * Writes the given text to a resolved path, reports the write to ArtifactObserver, and returns a
 * summary with the display path, line count and byte count.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.FsPaths

/** 写入（新建或覆盖）文件。 */
class WriteFileTool(private val fs: FsPaths) : Tool {
    override val name = "write_file"
    override val description = "写入文件（覆盖已有内容）。会自动创建父目录。"

    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "path" to StringSchema(""),
            "content" to StringSchema(""),
        ),
        required = listOf("path", "content"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        // A missing path or content becomes an empty string rather than an error.
        val path = args["path"]?.stringValue.orEmpty()
        val content = args["content"]?.stringValue.orEmpty()
        val bytes = content.encodeToByteArray().size
        // The limit is on UTF-8 bytes, 2 * 1024 * 1024 = 2097152, so a CJK character counts as
        // three.
        if (bytes > 2 * 1024 * 1024) {
            return ""
        }
        val target = fs.resolve(path)
        AtomicFile.writeString(content, target)
        ArtifactObserver.notifyWritten(target.toString(), tool = "write_file")
        // An empty string counts as zero lines. Otherwise the newline-split pieces are counted, so
        // "a\nb\n" counts 3.
        val lines = if (content.isEmpty()) 0 else content.split("\n").size
        return "" + fs.displayPath(target) + "" + lines + "" + bytes + ""
    }
}
