/*
 * Screens a candidate fact for global memory, returning a Decision that allows it or gives the
 * reason for the first failed check. Checks run in a fixed order: length, category, temporary
 * wording, progress wording, topic output paths, then bracketed scope prefixes.
 */
package com.obrivex.android.memory

object GlobalMemoryPolicy {
    private val allowedCategories = setOf("偏好", "项目", "目标", "约定", "身份", "账号", "技术栈")

    private val volatileMarkers = listOf(
        "本次", "这次", "这轮", "当前", "刚才", "今天先", "临时", "待会", "马上", "正在"
    )
    private val progressMarkers = listOf(
        "已完成", "进行中", "下一步", "todo", "todolist", "修到", "改到", "还剩"
    )

    data class Decision(
        val allow: Boolean,
        val fact: String,
        val category: String?,
        val reason: String? = null
    )

    fun evaluate(rawFact: String, rawCategory: String?): Decision {
        val fact = rawFact.trim()
        // A blank category becomes null, so it skips the allowed-set check instead of failing it.
        val category = rawCategory?.trim()?.takeIf { it.isNotEmpty() }
        if (fact.length < 4) {
            return Decision(false, fact, category, "事实太短，不适合写入全局记忆")
        }
        if (fact.length > 500) {
            return Decision(false, fact, category, "事实过长，请压缩成一条稳定事实")
        }
        if (category != null && category !in allowedCategories) {
            return Decision(false, fact, category, "category 必须是 ${allowedCategories.joinToString("/")}")
        }

        val lowered = fact.lowercase()
        volatileMarkers.forEach { marker ->
            if (lowered.contains(marker.lowercase())) {
                return Decision(false, fact, category, "看起来是临时状态，不写入全局记忆")
            }
        }
        progressMarkers.forEach { marker ->
            if (lowered.contains(marker.lowercase())) {
                return Decision(false, fact, category, "看起来是项目进度，不写入全局记忆")
            }
        }
        // Backslashes become slashes first, so topics\a\outputs\x is caught like
        // topics/a/outputs/x.
        if (Regex("topics/[^/\\s]+/outputs/").containsMatchIn(fact.replace('\\', '/'))) {
            return Decision(false, fact, category, "话题产物路径属于局部上下文，不写入全局记忆")
        }
        if (Regex("""^\s*\[(project|goal|task|topic)]""", RegexOption.IGNORE_CASE).containsMatchIn(fact)) {
            return Decision(false, fact, category, "带项目/话题前缀的局部事实不写全局")
        }
        return Decision(true, fact, category)
    }
}
