package com.obrivex.android.tools

import com.obrivex.android.core.ArraySchema
import com.obrivex.android.core.IntegerSchema
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext

/**
 * 待办工具（任务规划 + 进度外显）
 * 全量覆盖 todos 并广播 {"event":"todos_updated", "todos":[...]}
 */
class UpdateTodosTool : Tool {
    override val name: String = "update_todos"
    override val description: String = "创建或更新当前任务的 todolist（全量覆盖）。约束：同一时间至多一个 in_progress。"

    override val parameters: Schema = ObjectSchema(
        "",
        listOf(
            "todos" to ArraySchema(
                "完整待办数组（全量覆盖）",
                ObjectSchema(
                    "",
                    listOf(
                        "id" to IntegerSchema("序号"),
                        "content" to StringSchema("这一步要做什么"),
                        "status" to StringSchema("pending / in_progress / completed")
                    ),
                    listOf("id", "content", "status")
                )
            )
        ),
        listOf("todos")
    )

    /**
     * Any status outside these three values is coerced to pending during parsing.
     */
    private val statusEnum = setOf("pending", "in_progress", "completed")

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        // status is mutable so the later pass can demote extra in_progress entries in place.
        data class Todo(val id: Int, val content: String, var status: String)

        val arr = args["todos"]?.arrayValue ?: return "Error: 缺少 todos 数组"

        var items = mutableListOf<Todo>()
        for (elem in arr) {
            // A missing id falls back to the count of accepted entries plus one, not the array
            // position: if the first element is dropped for empty content, an id-less second
            // element gets 1.
            val id = elem["id"]?.intValue ?: (items.size + 1).toLong()
            val content = elem["content"]?.stringValue ?: ""
            var status = elem["status"]?.stringValue ?: "pending"
            if (status !in statusEnum) status = "pending"
            // Entries with missing or empty content are dropped.
            if (content.isNotEmpty()) items.add(Todo(id.toInt(), content, status))
        }

        // 约束：至多一个 in_progress，若多于一个保留第一个，其余重置为 pending
        var seenInProgress = false
        for (t in items) {
            if (t.status == "in_progress") {
                // For statuses in_progress, in_progress, completed, the second becomes pending.
                if (seenInProgress) t.status = "pending" else seenInProgress = true
            }
        }

        // 广播 todos_updated 事件
        context.emit(mapOf(
            "event" to JsonValue.str("todos_updated"),
            "todos" to JsonValue.arr(items.map {
                JsonValue.obj(mapOf(
                    "id" to JsonValue.int(it.id),
                    "content" to JsonValue.str(it.content),
                    "status" to JsonValue.str(it.status)
                ))
            })
        ))

        // Statuses are already limited to the three known values, so the else branch covers
        // pending.
        fun mark(status: String) = when (status) {
            "completed" -> "\u2705"
            "in_progress" -> "\u25b6\ufe0f"
            else -> "\u2b1c\ufe0f"
        }

        // 回给 LLM 的确认文本
        val lines = items.joinToString("\n") { "${mark(it.status)} ${it.content}" }
        val completed = items.count { it.status == "completed" }
        // With two of three entries completed, the header reads 2/3.
        return "已更新待办（$completed/${items.size} 完成）：\n$lines"
    }
}
