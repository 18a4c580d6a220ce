/*
 * Subclasses carry text chunks, tool progress keyed by a string id, the turn's end state, or an
 * error message.
 */
package com.obrivex.android.core

/**
 * Streaming events emitted during an agent turn.
 */
sealed class TurnEvent {
    data class AssistantDelta(val text: String) : TurnEvent()
    data class ThinkingDelta(val text: String) : TurnEvent()
    data class ToolStart(
        val id: String,
        val name: String,
        val arguments: Map<String, JsonValue>?,
        val isGeneratingArgs: Boolean,
    ) : TurnEvent()
    /**
     * jsonDelta is a raw JSON text fragment for the tool with this id, not a parsed JsonValue.
     */
    data class ToolInputDelta(val id: String, val jsonDelta: String) : TurnEvent()
    data class ToolResult(val id: String, val name: String, val result: String) : TurnEvent()
    data class Done(val newMessages: List<LlmMessage>, val final: LlmResponse) : TurnEvent()
    data class Error(val message: String) : TurnEvent()
}
