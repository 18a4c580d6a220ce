package com.obrivex.android.core

/**
 * A capability the model can invoke.
 *
 * `execute(args, context)` returns the tool's result as a string.
 */
interface Tool {
    val name: String
    val description: String
    val parameters: Schema
    val readOnly: Boolean get() = false
    val exclusive: Boolean get() = false
    /**
     * Derived from readOnly and exclusive unless overridden itself, so a tool that overrides
     * either changes this too.
     */
    val concurrencySafe: Boolean get() = readOnly && !exclusive

    suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String

    /** Build a provider tool definition. */
    val definition: ToolDefinition get() = ToolDefinition(name, description, parameters.jsonSchema())
}
