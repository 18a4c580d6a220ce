/*
 * Turns internal chat messages and tool definitions into OpenAI-style JSON objects. convert first
 * repairs the tool-call protocol with sanitizeToolProtocol, then maps each message to role,
 * content, an optional tool_call_id, DeepSeek reasoning_content and tool_calls. Content is a plain
 * string, or a parts array when images are present. convertTools separately wraps each definition
 * as a function tool.
 */
package com.obrivex.android.provider

import com.obrivex.android.core.ContentBlock
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.LlmMessage
import com.obrivex.android.core.Role
import com.obrivex.android.core.ToolDefinition

/**
 * - DeepSeek 下，带 tool_calls 的 assistant 消息需带上 reasoning_content；
 * - 工具结果消息需带 tool_call_id；
 * - 含图消息转多模态 content 数组，图片编码为 data URI。
 */
object OpenAiCompatMessageConverter {

    /**
     * Matches the provider or the model by case-insensitive substring, with null treated as empty,
     * so provider "openrouter" with model "deepseek-chat" counts.
     */
    private fun isDeepSeek(provider: String?, model: String?): Boolean {
        val p = provider.orEmpty().lowercase()
        val m = model.orEmpty().lowercase()
        return p.contains("deepseek") || m.contains("deepseek")
    }

    fun sanitizeToolProtocol(messages: List<LlmMessage>): List<LlmMessage> {
        val toolUseIds = HashSet<String>()
        // Ids are gathered from every assistant message first, so a tool result is kept when any
        // assistant message in the list issued its id, wherever that message sits.
        messages.forEach { if (it.role == Role.Assistant) it.toolCalls?.forEach { c -> toolUseIds.add(c.id) } }
        val out = ArrayList<LlmMessage>()
        var i = 0
        while (i < messages.size) {
            val msg = messages[i]
            when {
                msg.role == Role.Tool -> {
                    val tid = msg.toolCallId
                    if (tid != null && tid in toolUseIds) out.add(msg)
                    // 孤儿 tool_result 丢弃
                }
                else -> {
                    out.add(msg)
                    if (msg.role == Role.Assistant) {
                        val uses = msg.toolCalls.orEmpty()
                        if (uses.isNotEmpty()) {
                            val resultIds = HashSet<String>()
                            var j = i + 1
                            // Only Tool messages directly after this assistant message count as
                            // answers, and the scan stops at the first message of another role.
                            while (j < messages.size && messages[j].role == Role.Tool) {
                                messages[j].toolCallId?.let(resultIds::add)
                                j++
                            }
                            for (use in uses) {
                                // Placeholders go right after the assistant message, ahead of the
                                // real results the loop adds next. With calls a and b where only b
                                // is answered, the output is assistant, tool(a placeholder),
                                // tool(b).
                                if (use.id !in resultIds) out.add(LlmMessage.tool("(该工具调用被中断，无结果)", use.id))
                            }
                        }
                    }
                }
            }
            i++
        }
        return out
    }

    fun convert(messages: List<LlmMessage>, provider: String?, model: String?): List<JsonValue> {
        val sanitized = sanitizeToolProtocol(messages)
        val needReasoning = isDeepSeek(provider, model)
        return sanitized.map { msg ->
            buildMap<String, JsonValue> {
                put("role", JsonValue.str(msg.role.raw))
                if (msg.role == Role.Tool && msg.toolCallId != null) put("tool_call_id", JsonValue.str(msg.toolCallId))

                val images = msg.content.filterIsInstance<ContentBlock.Image>()
                // With no images, content stays a string. Otherwise the text part comes first, and
                // only if it is non-empty, followed by one image_url part per image.
                if (images.isEmpty()) {
                    put("content", JsonValue.str(msg.textContent))
                } else {
                    val parts = ArrayList<JsonValue>()
                    val text = msg.textContent
                    if (text.isNotEmpty()) parts.add(JsonValue.obj(mapOf(
                        "type" to JsonValue.str("text"), "text" to JsonValue.str(text))))
                    images.forEach { part ->
                        val dataUrl = "data:${part.mediaType};base64,${part.base64}"
                        parts.add(JsonValue.obj(mapOf(
                            "type" to JsonValue.str("image_url"),
                            "image_url" to JsonValue.obj(mapOf("url" to JsonValue.str(dataUrl)))
                        )))
                    }
                    put("content", JsonValue.arr(parts))
                }

                if (needReasoning && msg.role == Role.Assistant && !msg.toolCalls.isNullOrEmpty()) {
                    // This applies only to DeepSeek assistant messages that carry tool calls, and
                    // missing reasoning is sent as an empty string.
                    put("reasoning_content", JsonValue.str(msg.reasoningContent ?: ""))
                }

                msg.toolCalls?.takeIf { it.isNotEmpty() }?.let { calls ->
                    put("tool_calls", JsonValue.arr(calls.map { c ->
                        JsonValue.obj(mapOf(
                            "id" to JsonValue.str(c.id),
                            "type" to JsonValue.str("function"),
                            "function" to JsonValue.obj(mapOf(
                                "name" to JsonValue.str(c.name),
                                "arguments" to JsonValue.str(JsonValue.obj(c.arguments).serialized(false))
                            ))
                        ))
                    }))
                }
            }.let { JsonValue.obj(it) }
        }
    }

    fun convertTools(defs: List<ToolDefinition>): List<JsonValue> = defs.map { def ->
        JsonValue.obj(mapOf(
            "type" to JsonValue.str("function"),
            "function" to JsonValue.obj(mapOf(
                "name" to JsonValue.str(def.name),
                "description" to JsonValue.str(def.description),
                "parameters" to def.inputSchema
            ))
        ))
    }
}
