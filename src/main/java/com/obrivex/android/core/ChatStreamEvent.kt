package com.obrivex.android.core

/**
 * 流式事件
 *
 * ToolUseInputDelta 携带工具参数的增量片段。
 */
sealed class ChatStreamEvent {
    /** 普通文本增量 (assistant text) */
    data class TextDelta(val text: String) : ChatStreamEvent()

    /** 思考 / 推理过程增量 */
    data class ThinkingDelta(val text: String) : ChatStreamEvent()

    /** 工具调用开始 (有 id + name, 但 input 还没完) */
    data class ToolUseStart(val id: String, val name: String) : ChatStreamEvent()

    /** 工具调用参数增量 (input_json_delta) */
    data class ToolUseInputDelta(val id: String, val jsonDelta: String) : ChatStreamEvent()

    /** 一轮结束, 携带完整响应 */
    data class Complete(val response: LlmResponse) : ChatStreamEvent()
}
