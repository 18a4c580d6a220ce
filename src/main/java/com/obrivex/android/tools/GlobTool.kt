/*
 * Lists workspace files whose path matches a wildcard pattern. execute picks the start directory,
 * turns the pattern into an anchored regex with globToRegex and walks every file below that
 * directory. A file is kept if the regex matches either its display path or its bare name. The
 * matches are sorted, and at most 500 are returned, one per line.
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

// 按通配符列文件：** 跨目录层级，* 与 ? 不跨 /。
class GlobTool(private val fs: FsPaths) : Tool {
    override val name = "glob"
    override val description = "按通配符（如 **/*.html、outputs/**）列出 workspace 内的文件路径。"
    override val readOnly = true
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "pattern" to StringSchema("通配符，如 **/*.js"),
            "path" to StringSchema("起始目录(相对 workspace，默认根)", nullable = true),
        ),
        required = listOf("pattern"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        // If the pattern is missing, every file is matched.
        val pattern = args["pattern"]?.stringValue ?: "**/*"
        val startArg = args["path"]?.stringValue
        val start = if (startArg.isNullOrEmpty()) fs.root else fs.resolve(startArg)
        val re = globToRegex(pattern)
        val rels = ArrayList<String>()
        for (file in AtomicFile.listFilesRecursive(start)) {
            val rel = fs.displayPath(file)
            // Because the bare name is also tested, a pattern with no slash, such as "*.js",
            // matches at any depth.
            if (re.matches(rel) || re.matches(file.name)) rels.add(rel)
        }
        if (rels.isEmpty()) return "（无匹配文件）"
        // Sorting before take keeps the 500 paths that come first in string order; nothing reports
        // that the list was cut.
        return rels.sorted().take(500).joinToString("\n")
    }

    private fun globToRegex(glob: String): Regex {
        val sb = StringBuilder("^")
        var i = 0
        while (i < glob.length) {
            val c = glob[i]
            when (c) {
                '*' -> {
                    // "**" becomes ".*" and may cross /; "**/" may also match no directory at all.
                    // The i++ / i += 2 here skips the second star (and the slash).
                    if (i + 2 < glob.length && glob[i + 1] == '*' && glob[i + 2] == '/') { sb.append("(?:.*/)?"); i += 2 }
                    else if (i + 1 < glob.length && glob[i + 1] == '*') { sb.append(".*"); i++ } else sb.append("[^/]*")
                }
                '?' -> sb.append("[^/]")
                '.' -> sb.append("\\.")
                '/' -> sb.append("/")
                else -> sb.append(Regex.escape(c.toString()))
            }
            // This steps past the current character, after any extra skip made in the star branch.
            i++
        }
        sb.append("$")
        return Regex(sb.toString())
    }
}
