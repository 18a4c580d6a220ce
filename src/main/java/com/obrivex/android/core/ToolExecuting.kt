package com.obrivex.android.core

/**
 * Executes the LLM's [ToolCall]s for a turn and returns their
 * [DispatchedResult]s.
 */
interface ToolExecuting {
    /**
     * turnId identifies the turn that all of the given calls belong to.
     */
    suspend fun execute(calls: List<ToolCall>, turnId: String): List<DispatchedResult>

    /** Currently available tool definitions. */
    suspend fun liveDefinitions(): List<ToolDefinition>
}
