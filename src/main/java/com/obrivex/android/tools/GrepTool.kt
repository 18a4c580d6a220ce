/*
 * Searches workspace files line by line with a regular expression and returns each matching line
 * as display path, 1-based line number and trimmed text. Files under the chosen root are first
 * filtered by an optional file-name wildcard through matchName. Files over 512 KiB or judged
 * binary are skipped, and collection stops at 300 hits. A footer reports files scanned, files
 * skipped and whether the cap was reached. Errors and the no-hit case come back as plain strings,
 * not exceptions.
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
import okio.Path

/**
 * 内容搜索：在 workspace 文件里按正则搜，返回 "path:line: text"。
 * 只扫文本文件，跳过二进制与超大文件。
 */
class GrepTool(private val fs: FsPaths) : Tool {
    override val name = "grep"
    override val description = "在 workspace 文件内容里按正则搜索，返回命中行（含文件:行号）。"
    override val readOnly = true
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "pattern" to StringSchema("正则表达式"),
            "path" to StringSchema("起始目录(相对 workspace，默认根)", nullable = true),
            "glob" to StringSchema("只搜匹配此通配符的文件，如 *.js", nullable = true),
        ),
        required = listOf("pattern"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val pattern = args["pattern"]?.stringValue ?: return "Error: 缺少 pattern"
        // runCatching turns a bad pattern into a returned error string instead of letting the
        // exception escape execute.
        val regex = runCatching { Regex(pattern) }.getOrElse { return "Error: 非法正则: $pattern" }
        // A missing or empty path falls back to the workspace root.
        val root = args["path"]?.stringValue?.takeIf { it.isNotEmpty() }?.let { fs.resolve(it) } ?: fs.root
        val glob = args["glob"]?.stringValue?.takeIf { it.isNotEmpty() }

        val hits = mutableListOf<String>()
        var scanned = 0
        var skipped = 0
        // Only the file name is tested against the glob, so directory parts of the path never take
        // part.
        val files = AtomicFile.listFilesRecursive(root).filter { f ->
            glob == null || matchName(f, glob)
        }
        for (file in files) {
            // This stops before reading more files once the cap is hit; the break inside the line
            // loop only leaves the current file.
            if (hits.size >= MAX_HITS) break
            val bytes = AtomicFile.readBytes(file) ?: continue
            // The raw bytes are read first so that the size and binary checks run before decoding;
            // both cases count toward skipped.
            if (bytes.size > MAX_FILE_BYTES || looksBinary(bytes)) { skipped++; continue }
            val text = AtomicFile.readString(file) ?: continue
            scanned++
            for ((i, line) in text.split("\n").withIndex()) {
                if (regex.containsMatchIn(line)) {
                    // trim also drops a trailing carriage return left by splitting CRLF text on
                    // "\n"; text is then cut to 200 characters.
                    hits.add("${fs.displayPath(file)}:${i + 1}: ${line.trim().take(200)}")
                    if (hits.size >= MAX_HITS) break
                }
            }
        }
        if (hits.isEmpty()) return "（无命中）"
        val foot = buildString {
            append("\n-- scanned=$scanned")
            if (skipped > 0) append(", skipped_large_or_binary=$skipped")
            // This appears whenever the hit count reached 300, including exactly 300.
            if (hits.size >= MAX_HITS) append(", truncated=$MAX_HITS")
        }
        return hits.take(MAX_HITS).joinToString("\n") + foot
    }

    private fun matchName(f: Path, glob: String): Boolean {
        // Regex.escape 会整体引用字符串，所以按通配符拆开后逐段转义
        val rx = "^" + glob.removePrefix("**/").split("*").joinToString(".*") { part ->
            part.split("?").joinToString(".") { Regex.escape(it) }
        } + "$"
        return Regex(rx).matches(f.name)
    }

    companion object {
        private const val MAX_HITS = 300
        private const val MAX_FILE_BYTES = 512 * 1024
    }
}
