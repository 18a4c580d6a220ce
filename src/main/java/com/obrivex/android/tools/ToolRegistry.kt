package com.obrivex.android.tools

import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import com.obrivex.android.core.ToolDefinition
import kotlinx.coroutines.CancellationException

/**
 * Named tools. [execute] casts and validates the arguments against the tool's schema and turns
 * every failure into an "Error: …" result for the model.
 */
class ToolRegistry {
    private val tools = LinkedHashMap<String, Tool>()

    fun register(tool: Tool) { tools[tool.name] = tool }

    fun definitions(): List<ToolDefinition> = tools.values.map { it.definition }

    fun concurrencySafe(name: String): Boolean = tools[name]?.concurrencySafe ?: false

    suspend fun execute(name: String, args: Map<String, JsonValue>, context: ToolContext): String {
        val tool = tools[name] ?: return "Error: 未知工具 '$name'"
        return try {
            val cast = tool.parameters.cast(JsonValue.obj(args))
            tool.parameters.validate(cast)
            tool.execute(cast.objectValue ?: emptyMap(), context)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            "Error: ${e.message ?: e}"
        }
    }
}
