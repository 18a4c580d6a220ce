/*
 * Applies one text replacement to a workspace file and writes the result back with AtomicFile. It
 * first tries an exact match, then a copy with every line trimmed, then that copy with typographic
 * quotes and dashes folded to ASCII. When a loosened copy matched, replaceMapped carries the match
 * back to positions in the original text, so the lines around it keep their indentation. Matching
 * runs on LF text, and the output is turned back into CRLF if the file had any CRLF. An empty
 * old_text only creates a file, and a failed match returns an error with a line hint from
 * bestMatchHint.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.BooleanSchema
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.FsPaths

/** 智能局部编辑：old_text 精确→逐行trim→引号归一化，未命中时按相似度提示位置；old_text 为空时仅创建文件。 */
class EditFileTool(private val fs: FsPaths) : Tool {
    override val name = "edit_file"
    override val description =
        "智能替换文件中的文本，容忍缩进与引号风格差异。old_text 留空且文件不存在则创建文件。"
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "path" to StringSchema("文件路径"),
            "old_text" to StringSchema("要替换的文本"),
            "new_text" to StringSchema("替换后的文本"),
            "replace_all" to BooleanSchema("替换所有匹配项(默认false)", true),
        ),
        required = listOf("path", "old_text", "new_text"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val path = args["path"]?.stringValue ?: ""
        val oldText = args["old_text"]?.stringValue ?: ""
        val newText = args["new_text"]?.stringValue ?: ""
        // The limit is on UTF-8 bytes, not characters, and it is checked before the file is read
        // or touched.
        if (newText.encodeToByteArray().size > 2 * 1024 * 1024) {
            return "Error: new_text 超过 2048KB。请拆分修改。"
        }
        // A missing argument, or any value that is not true, means a single replacement.
        val replaceAll = args["replace_all"]?.boolValue == true
        val target = fs.resolve(path)

        if (oldText.isEmpty()) {
            val existing = AtomicFile.readString(target)
            // A file that exists but reads as empty is written over just like a missing one; only
            // non-empty content blocks creation.
            if (AtomicFile.exists(target) && !existing.isNullOrEmpty()) {
                return "Error: old_text 为空但文件已存在且非空，拒绝覆盖。请用 write_file 或提供 old_text。"
            }
            AtomicFile.writeString(newText, target)
            ArtifactObserver.notifyWritten(target.toString(), "edit_file")
            return "已创建 ${fs.displayPath(target)}"
        }

        val original = AtomicFile.readString(target) ?: return "Error: 文件不存在或无法读取: $path"
        val crlf = original.contains("\r\n")
        val content = original.replace("\r\n", "\n")

        var matchText = oldText
        var search = content
        if (!search.contains(matchText)) {
            // 逐行trim
            search = perLineTrim(search)
            matchText = perLineTrim(oldText)
            if (!search.contains(matchText)) {
                // 引号归一化
                search = normalizeQuotes(search)
                matchText = normalizeQuotes(matchText)
                if (!search.contains(matchText)) {
                    return "Error: 在文件中找不到 old_text。请用 read_file 确认确切内容（含缩进/引号）后重试。" +
                        bestMatchHint(content, oldText)
                }
            }
        }

        // Split counts matches that do not overlap: "aXbXc".split("X") has 3 parts, so the count
        // is 2.
        val count = search.split(matchText).size - 1
        if (count > 1 && !replaceAll) {
            return "Error: old_text 在文件中出现 $count 次。请提供更多上下文使其唯一，或设 replace_all=true。"
        }

        // If search still equals content, the exact match succeeded and a plain replace is enough.
        // Otherwise the match must be mapped back onto the original text.
        val replaced = if (search != content) replaceMapped(content, search, matchText, newText, replaceAll)
            else if (replaceAll) search.replace(matchText, newText) else search.replaceFirst(matchText, newText)
        val out = if (crlf) replaced.replace("\n", "\r\n") else replaced
        AtomicFile.writeString(out, target)
        ArtifactObserver.notifyWritten(target.toString(), "edit_file")
        // Without replace_all, the check above has already ensured that count is 1.
        return "已编辑 ${fs.displayPath(target)}（替换 ${if (replaceAll) count else 1} 处）"
    }

    private fun perLineTrim(s: String): String = s.split("\n").joinToString("\n") { it.trim() }

    /** Replaces matches found in the trimmed/normalized copy at the corresponding spans of the original text. */
    private fun replaceMapped(content: String, search: String, matchText: String, newText: String, all: Boolean): String {
        // pos[j] is the index in content of character j of search. For content "  ab\ncd" this
        // gives pos = [2,3,4,5,6] and then the sentinel pos[5] = 7.
        val pos = IntArray(search.length + 1)
        var i = 0; var start = 0
        for (line in content.split("\n")) {
            val lead = line.length - line.trimStart().length
            val len = line.trim().length
            for (k in 0 until len) pos[i++] = start + lead + k
            // The newline slot is skipped once search is used up, because the last line has no
            // newline after it in search.
            if (i < search.length) pos[i++] = start + line.length
            start += line.length + 1
        }
        pos[search.length] = content.length
        val sb = StringBuilder(); var last = 0; var from = 0
        while (from <= search.length) {
            val a = search.indexOf(matchText, from)
            if (a < 0) break
            val b = a + matchText.length
            // A match that begins a line replaces the line's indentation too, so new_text keeps
            // its own.
            val s = if (a == 0 || search[a - 1] == '\n') content.lastIndexOf('\n', pos[a] - 1) + 1 else pos[a]
            // End is one past the original position of the last matched character, so whitespace
            // after the match stays. For "ab" in "  ab", e is 4.
            val e = if (b > a) pos[b - 1] + 1 else s
            sb.append(content, last, s).append(newText); last = e
            if (!all) break
            // An empty match moves ahead by one character, so the loop cannot stall.
            from = if (b > a) b else b + 1
        }
        sb.append(content, last, content.length)
        return sb.toString()
    }

    private fun normalizeQuotes(s: String): String {
        val map = mapOf('‘' to '\'', '’' to '\'', '“' to '"', '”' to '"', '–' to '-', '—' to '-')
        return buildString { s.forEach { append(map[it] ?: it) } }
    }

    private fun bigrams(s: String): Set<String> {
        val cs = s.toCharArray()
        // Strings of zero or one character give the empty set or their single character, and
        // similarity then compares them for equality.
        if (cs.size <= 1) return cs.map { it.toString() }.toSet()
        return (0 until cs.size - 1).map { "${cs[it]}${cs[it + 1]}" }.toSet()
    }

    private fun similarity(a: String, b: String): Double {
        val ba = bigrams(a); val bb = bigrams(b)
        if (ba.isEmpty() || bb.isEmpty()) return if (a == b) 1.0 else 0.0
        // Dice coefficient on distinct bigrams: "abc" and "abd" share only "ab", so the result is
        // 2*1/(2+2) = 0.5.
        return 2.0 * ba.intersect(bb).size / (ba.size + bb.size)
    }

    /** 未命中时，取与 old_text 首个非空行相似度最高的行，给出其前后两行作为上下文提示。 */
    private fun bestMatchHint(content: String, oldText: String): String {
        val lines = content.split("\n")
        val head = oldText.split("\n").firstOrNull { it.trim().isNotEmpty() }?.trim() ?: oldText
        if (head.isEmpty()) return ""
        var bestIdx = -1; var bestSim = 0.0
        // The strict > keeps the earliest line when scores tie.
        lines.forEachIndexed { i, l -> val s = similarity(l.trim(), head); if (s > bestSim) { bestSim = s; bestIdx = i } }
        if (bestIdx < 0 || bestSim < 0.4) return ""
        // The window holds up to two lines on each side, clamped to the file. Line numbers start
        // at 1 and count lines of the LF-normalized text.
        val s = maxOf(0, bestIdx - 2); val e = minOf(lines.size - 1, bestIdx + 2)
        val snippet = (s..e).joinToString("\n") { "${it + 1}| ${lines[it]}" }
        return "\n最接近的位置（第 ${bestIdx + 1} 行附近，相似度 ${(bestSim * 100).toInt()}%）——请按下面真实内容修正 old_text：\n$snippet"
    }
}
