/*
 * Judges whether a ToolCall may run and filters lists of ToolDefinitions.
 */
package com.obrivex.android.core

interface ToolGate {
    suspend fun evaluate(call: ToolCall): ToolGateDecision
    suspend fun filterDefinitions(defs: List<ToolDefinition>): List<ToolDefinition>
}
