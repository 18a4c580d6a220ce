package com.obrivex.android.core

/** ToolContext that forwards tool events to an optional EventSink. */
class RuntimeToolContext(
    override val parentCallId: String,
    private val sink: EventSink?,
    override val topicId: String = "default",
) : ToolContext {
    override suspend fun emit(event: Map<String, JsonValue>) {
        // Add parent_call_id automatically.
        val next = event.toMutableMap()
        // Overwrites any parent_call_id already in the event.
        next["parent_call_id"] = JsonValue.str(parentCallId)
        // The type comes from the event's "event" entry. With a null sink the event is dropped.
        val type = event["event"]?.stringValue ?: "tool_event"
        sink?.emit(type, next)
    }
}
