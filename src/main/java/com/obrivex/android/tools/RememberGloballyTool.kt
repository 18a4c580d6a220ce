/*
 * Appends one fact to the workspace's global memory file, which is kept as a markdown bullet list.
 * `execute` trims and validates the fact and runs it with its optional category through
 * `GlobalMemoryPolicy.evaluate`. It writes only when the decision allows it, and it writes the
 * decision's fact and category rather than the raw input. Rejections, duplicates and success are
 * all reported as plain strings, never as exceptions.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import com.obrivex.android.memory.GlobalMemoryPolicy
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout

/**
 * 记全局长期记忆工具：写入跨话题长期记住的短事实（老大画像 / 偏好 / 约定等）。
 *
 * 写入前走 [GlobalMemoryPolicy] 过滤。
 */
class RememberGloballyTool(private val layout: WorkspaceLayout) : Tool {
    override val name = "remember_globally"
    override val description =
        "把一条值得跨话题长期保留的短事实写进全局记忆（老大画像/偏好/约定/长期目标）。一次记一条。"
    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "fact" to StringSchema("要记住的一条短事实"),
            "category" to StringSchema("分类（如 偏好/项目/目标）", null, null, null, true),
        ),
        required = listOf("fact"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val rawFact = args["fact"]?.stringValue?.trim() ?: return "Error: 缺少 fact"
        if (rawFact.isEmpty()) return "Error: fact 不能为空"
        // An empty category becomes null, which leaves the line without a "[...]" tag; a
        // whitespace-only category is kept as given.
        val rawCategory = args["category"]?.stringValue?.let { if (it.isEmpty()) null else it }
        val decision = GlobalMemoryPolicy.evaluate(rawFact, rawCategory)
        if (!decision.allow) return "（未写入全局记忆：${decision.reason}）"

        // A missing file starts from a heading line, so the first write creates the list under it.
        val current = AtomicFile.readString(layout.globalMemoryFile) ?: "# 全局长期记忆\n"
        val line = decision.category?.let { "- [$it] ${decision.fact}" } ?: "- ${decision.fact}"
        // The duplicate test is a case-sensitive substring search over the whole file: "likes tea"
        // is skipped if "likes tea with milk" is already there.
        if (current.contains(decision.fact)) return "（已记录过类似事实，跳过）"
        // `trimEnd` drops trailing blank lines first, so each append adds exactly one line and the
        // file ends with a single newline; the whole file is rewritten on each add.
        AtomicFile.writeString(current.trimEnd() + "\n" + line + "\n", layout.globalMemoryFile)
        return "已记到全局记忆：${decision.fact}"
    }
}
