package com.obrivex.android.core

/**
 * Context passed to a tool's execute(). The tool can [emit] events that are tagged
 * with the parent tool call's id.
 */
interface ToolContext {
    val parentCallId: String
    val topicId: String
    /**
     * RuntimeToolContext uses the event's "event" entry as the emitted type.
     */
    suspend fun emit(event: Map<String, JsonValue>)
}
