/*
 * Converts chat messages to and from the JsonValue tree used for stored history, with decode
 * reading back what encode writes. encode always writes role and content, and adds toolCallId,
 * reasoningContent and toolCalls only when they are non-null, so absent keys decode back to null.
 * Content blocks are tagged by a short "t" key, either text or image. decode is lenient: the whole
 * message is rejected only when the role is missing or Role.from gives null, while other missing
 * fields fall back to defaults.
 */
package com.obrivex.android.persistence

import com.obrivex.android.core.ContentBlock
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.LlmMessage
import com.obrivex.android.core.Role
import com.obrivex.android.core.ToolCall

/**
 * [LlmMessage] ↔ [JsonValue] 编解码器，用于本地持久化的历史序列化。
 */
object HistoryCodec {

    fun encode(m: LlmMessage): JsonValue {
        val contentArr = JsonValue.arr(m.content.map { b: ContentBlock ->
            when (b) {
                is ContentBlock.Text -> JsonValue.obj(mapOf(
                    "t" to JsonValue.str("text"),
                    "text" to JsonValue.str(b.text),
                ))
                is ContentBlock.Image -> JsonValue.obj(mapOf(
                    "t" to JsonValue.str("image"),
                    "mime" to JsonValue.str(b.mediaType),
                    "b64" to JsonValue.str(b.base64),
                ))
            }
        })
        return JsonValue.obj(buildMap {
            put("role", JsonValue.str(m.role.raw))
            put("content", contentArr)
            m.toolCallId?.let { put("toolCallId", JsonValue.str(it)) }
            m.reasoningContent?.let { put("reasoningContent", JsonValue.str(it)) }
            // An empty tool-call list is still written, as an empty array, which keeps it distinct
            // from null when decoded.
            m.toolCalls?.let { calls: List<ToolCall> ->
                put("toolCalls", JsonValue.arr(calls.map<ToolCall, JsonValue> { c: ToolCall ->
                    JsonValue.obj(mapOf(
                        "id" to JsonValue.str(c.id),
                        "name" to JsonValue.str(c.name),
                        "arguments" to JsonValue.obj(c.arguments),
                    ))
                }))
            }
        })
    }

    fun decode(v: JsonValue): LlmMessage? {
        val role = v["role"]?.stringValue?.let { Role.from(it) } ?: return null
        // A block whose "t" tag is missing or unknown is skipped; an image without a mime falls
        // back to "image/png", and missing text or base64 become empty strings.
        val content: List<ContentBlock> = v["content"]?.arrayValue?.mapNotNull { b: JsonValue ->
            when (b["t"]?.stringValue) {
                "text" -> ContentBlock.Text(b["text"]?.stringValue ?: "")
                "image" -> ContentBlock.Image(
                    b["mime"]?.stringValue ?: "image/png",
                    b["b64"]?.stringValue ?: "",
                )
                else -> null  // 未知块类型静默丢弃
            }
        } ?: emptyList()
        // Each tool call decodes even when fields are missing: id and name default to empty
        // strings and arguments to an empty map.
        val toolCalls: List<ToolCall>? = v["toolCalls"]?.arrayValue?.map { c: JsonValue ->
            ToolCall(
                id = c["id"]?.stringValue ?: "",
                name = c["name"]?.stringValue ?: "",
                arguments = c["arguments"]?.objectValue ?: emptyMap(),
            )
        }
        return LlmMessage(
            role = role,
            content = content,
            toolCallId = v["toolCallId"]?.stringValue,
            reasoningContent = v["reasoningContent"]?.stringValue,
            toolCalls = toolCalls,
        )
    }
}
