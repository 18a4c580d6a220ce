package com.obrivex.android.tools

import com.obrivex.android.core.DispatchedResult
import com.obrivex.android.core.EventSink
import com.obrivex.android.core.RuntimeToolContext
import com.obrivex.android.core.ToolCall
import com.obrivex.android.core.ToolDefinition
import com.obrivex.android.core.ToolExecuting
import com.obrivex.android.core.currentEventContext
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Production [ToolExecuting]. Exposes the live tool definitions to the model and
 * dispatches the calls of one turn: concurrency-safe tools run concurrently via
 * structured `async`/`await` inside `coroutineScope` (cancelling the scope cancels
 * them), while the other tools run serially afterwards.
 */
class ToolExecutorAdapter(
    private val registry: ToolRegistry,
    private val sink: EventSink?,
) : ToolExecuting {

    override suspend fun liveDefinitions(): List<ToolDefinition> = registry.definitions()

    override suspend fun execute(calls: List<ToolCall>, turnId: String): List<DispatchedResult> {
        if (calls.isEmpty()) return emptyList()
        // Without an event context, results are tagged with the "default" topic.
        val topicId = currentEventContext()?.topicId ?: "default"
        // Safety is looked up once per call, before anything runs, so both passes see the same
        // split.
        val safe = calls.map { registry.concurrencySafe(it.name) }
        val results = arrayOfNulls<DispatchedResult>(calls.size)

        coroutineScope {
            // Concurrency-safe tools run in parallel; results are awaited in call order.
            val parallel = calls.indices.filter { safe[it] }.map { i ->
                i to async {
                    val call = calls[i]
                    val result = registry.execute(call.name, call.arguments, RuntimeToolContext(call.id, sink, topicId))
                    DispatchedResult(call, result)
                }
            }
            // If any parallel tool throws, coroutineScope cancels its siblings and rethrows, so no
            // serial tool runs.
            for ((i, job) in parallel) results[i] = job.await()
        }

        // The remaining tools run serially.
        for (i in calls.indices) {
            if (!safe[i]) {
                val call = calls[i]
                val result = registry.execute(call.name, call.arguments, RuntimeToolContext(call.id, sink, topicId))
                results[i] = DispatchedResult(call, result)
            }
        }
        // Every index is filled by exactly one of the two passes, so this keeps all results in the
        // original call order, whatever order they finished in.
        return results.filterNotNull()
    }
}
