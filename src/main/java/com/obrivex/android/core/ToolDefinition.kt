/*
 * Names and describes one tool, with its input schema as JsonValue.
 */
package com.obrivex.android.core

data class ToolDefinition(
    val name: String,
    val description: String,
    val inputSchema: JsonValue,
)
