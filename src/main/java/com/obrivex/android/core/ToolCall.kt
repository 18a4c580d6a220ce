package com.obrivex.android.core

/** Tool invocation requested by the assistant. */
data class ToolCall(
    val id: String,
    val name: String,
    val arguments: Map<String, JsonValue>,
)
