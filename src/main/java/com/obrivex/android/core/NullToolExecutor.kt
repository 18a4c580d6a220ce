/*
 * Offers no tool definitions and answers each call with one error result, keeping input order and
 * ignoring turnId.
 */
package com.obrivex.android.core

/**
 * NullToolExecutor — 不提供任何工具的占位实现，所有调用都返回错误结果。
 */
class NullToolExecutor : ToolExecuting {
    override suspend fun liveDefinitions(): List<ToolDefinition> = emptyList()
    override suspend fun execute(calls: List<ToolCall>, turnId: String): List<DispatchedResult> =
        calls.map { DispatchedResult(it, "Error: 工具不可用") }
}
