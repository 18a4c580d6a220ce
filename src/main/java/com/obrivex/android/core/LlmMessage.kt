/*
 * Models one chat message as a role plus ordered content blocks, with an optional tool-call id,
 * reasoning text, thinking blocks and tool calls; textContent joins only blocks that have a text
 * value, with no separator.
 */
package com.obrivex.android.core

/**
 * LlmMessage —— 统一的消息形态。
 *
 * role + content + 可选 tool_call_id（for tool message）
 * + 扩展区（reasoning/thinking/tool_calls）。
 */
data class LlmMessage(
    val role: Role,
    val content: List<ContentBlock>,
    val toolCallId: String? = null,
    val reasoningContent: String? = null,
    val thinkingBlocks: List<ThinkingBlock>? = null,
    val toolCalls: List<ToolCall>? = null,
) {
    /** 扁平化获得纯文本（跳过没有文本值的 block） */
    val textContent: String
        get() = content.mapNotNull { it.textValue }.joinToString("")

    companion object {
        // 便捷工厂
        fun system(text: String) = LlmMessage(Role.System, listOf(ContentBlock.Text(text)))
        fun user(text: String) = LlmMessage(Role.User, listOf(ContentBlock.Text(text)))
        fun assistant(text: String) = LlmMessage(Role.Assistant, listOf(ContentBlock.Text(text)))
        // Only this factory sets toolCallId; the others leave every optional field null.
        fun tool(output: String, toolCallId: String) =
            LlmMessage(Role.Tool, listOf(ContentBlock.Text(output)), toolCallId = toolCallId)
    }
}
