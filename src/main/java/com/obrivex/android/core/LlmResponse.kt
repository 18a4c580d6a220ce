package com.obrivex.android.core

/**
 * LlmResponse —— 模型的一次完整响应。
 */
data class LlmResponse(
    val content: String?,
    val toolCalls: List<ToolCall> = emptyList(),
    val finishReason: String = "stop",
    val usage: LlmUsage = LlmUsage(),
    val reasoningContent: String? = null,
    val thinkingBlocks: List<ThinkingBlock>? = null,
) {
    /** 有工具调用且结束原因允许执行工具时为 true。 */
    val shouldExecuteTools: Boolean
        get() = toolCalls.isNotEmpty() &&
            finishReason in setOf("tool_calls", "stop", "tool_use")
}
