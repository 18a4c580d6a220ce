/*
 * Runs one user turn as a cold Flow of TurnEvents. Each loop asks the provider for a streamed
 * reply and forwards text, thinking and tool-argument deltas as they arrive. It then appends the
 * assistant message to a working copy of the history. When the reply asks for tools, the calls are
 * checked for repetition, passed through the optional gate and run by the executor, and their
 * outputs are added as tool messages before the next request. The turn ends with Done, which
 * carries only the messages this turn added, or with an Error event.
 */
package com.obrivex.android.runtime

import com.obrivex.android.core.ChatRequest
import com.obrivex.android.core.ChatStreamEvent
import com.obrivex.android.core.ContentBlock
import com.obrivex.android.core.DispatchedResult
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.LlmMessage
import com.obrivex.android.core.LlmResponse
import com.obrivex.android.core.ModelProvider
import com.obrivex.android.core.NullToolExecutor
import com.obrivex.android.core.ProviderError
import com.obrivex.android.core.Role
import com.obrivex.android.core.ToolCall
import com.obrivex.android.core.ToolExecuting
import com.obrivex.android.core.ToolGate
import com.obrivex.android.core.TurnEvent
import com.obrivex.android.platform.nowEpochMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * 多轮对话循环：调模型 → 流式输出 → 执行工具 → 拼消息 → 再调，直到不再调工具。
 */
class ChatTurnLoop(
    private val provider: ModelProvider,
    private val executor: ToolExecuting = NullToolExecutor(),
    private val gate: ToolGate? = null,
    private val maxToolRounds: Int = 100,
) {

    /**
     * The flow is cold, so each collection runs drive from scratch with fresh counters. An
     * exception thrown after some deltas were emitted still ends the stream with a single Error
     * event.
     */
    fun run(
        initialHistory: List<LlmMessage>,
        baseRequest: ChatRequest,
        turnId: String,
    ): Flow<TurnEvent> = flow {
        try {
            drive(initialHistory, baseRequest, turnId)
        } catch (e: CancellationException) {
            // 协程取消需向上抛出，不能当成错误吞掉。
            throw e
        } catch (e: Exception) {
            // If the exception has no message, its toString is used instead.
            emit(TurnEvent.Error("运行出错: ${e.message ?: e}"))
        }
    }

    private suspend fun FlowCollector<TurnEvent>.drive(
        initialHistory: List<LlmMessage>,
        baseRequest: ChatRequest,
        turnId: String,
    ) {
        // The working copy keeps the caller's list untouched. newMessages records only what Done
        // reports, so the system nudge added later reaches the model but never appears in Done.
        val history = initialHistory.toMutableList()
        val newMessages = mutableListOf<LlmMessage>()
        var round = 0

        // 防死循环：在整个对话中累计工具调用签名与写入路径的重复次数。
        // 签名重复 ≥3 软警，≥5 中止；写同一路径 ≥4 软警，≥7 中止。
        val sigCount = HashMap<String, Int>()
        // Both maps live for the whole run, not per round. For example, the same name and
        // arguments seen in three rounds give a count of 3 and trigger the nudge; a fifth sighting
        // aborts the turn.
        val pathCount = HashMap<String, Int>()
        // Keeps the nudge to at most one injection per run.
        var warnedSig = false
        val WRITE_TOOLS = setOf("write_file", "edit_file", "save_to_outputs", "deliver_app", "deliver_doc", "register_artifact")

        // 半截响应（finish=incomplete 且无工具调用）：有上限地重跑本轮。
        val MAX_INCOMPLETE_RETRIES = 2
        // Only a completed tool round resets this count. With a limit of 2, the third incomplete
        // reply in a row ends the turn.
        var incompleteRetries = 0

        while (true) {
            // Checks for cancellation before each request.
            currentCoroutineContext().ensureActive()
            // 每轮重新拿工具定义
            val rawDefs = executor.liveDefinitions()
            // Tool definitions are fetched and gated every round. An empty set is sent as null
            // rather than as an empty list.
            val defs = gate?.filterDefinitions(rawDefs) ?: rawDefs
            val request = baseRequest.copy(
                messages = history.toList(),
                tools = if (defs.isNotEmpty()) defs else null,
            )

            // 统计历史中文本块的字符数，仅用于日志
            var histChars = 0
            // Counts only Text blocks. This figure is used just for the log line below.
            for (m in history) for (b in (m.content ?: emptyList())) histChars += (b as? ContentBlock.Text)?.text?.length ?: 0
            println("WWLOOP round=$round histMsgs=${history.size} histChars=$histChars t=${nowEpochMillis()}")

            var finalResponse: LlmResponse? = null
            // finalResponse is set by Complete events, and if several arrive the last one wins.
            provider.stream(request).collect { delta ->
                currentCoroutineContext().ensureActive()
                when (delta) {
                    is ChatStreamEvent.TextDelta -> emit(TurnEvent.AssistantDelta(delta.text))
                    is ChatStreamEvent.ThinkingDelta -> emit(TurnEvent.ThinkingDelta(delta.text))
                    // 流中发现工具即告知 UI
                    is ChatStreamEvent.ToolUseStart -> emit(
                        TurnEvent.ToolStart(delta.id, delta.name, null, isGeneratingArgs = true)
                    )
                    is ChatStreamEvent.ToolUseInputDelta ->
                        emit(TurnEvent.ToolInputDelta(delta.id, delta.jsonDelta))
                    is ChatStreamEvent.Complete -> finalResponse = delta.response
                }
            }
            // A stream that ends without Complete throws here, and run turns that into an Error
            // event.
            val resp = finalResponse ?: throw ProviderError.NoResponse
            println("WWLOOP  done round=$round finish=${resp.finishReason} tools=${resp.toolCalls.joinToString(",") { it.name }} textLen=${resp.content?.length ?: 0} t=${nowEpochMillis()}")

            // 半截响应：不写入 history、不发 Done，有上限地重试。
            if (resp.finishReason == "incomplete" && resp.toolCalls.isEmpty()) {
                // The partial reply is dropped, so the retry resends the unchanged history with
                // freshly fetched tool definitions.
                incompleteRetries++
                if (incompleteRetries > MAX_INCOMPLETE_RETRIES) {
                    emit(TurnEvent.Error("模型响应多次被中断（可能是网络或网关把流掐断了）。请重发，或点继续接着跑。"))
                    return
                }
                continue
            }

            // Null text becomes an empty content list, and an empty tool list is stored as null.
            val assistantMsg = LlmMessage(
                role = Role.Assistant,
                content = resp.content?.let { listOf(ContentBlock.Text(it)) } ?: emptyList(),
                reasoningContent = resp.reasoningContent,
                thinkingBlocks = resp.thinkingBlocks,
                toolCalls = resp.toolCalls.takeIf { it.isNotEmpty() },
            )
            history.add(assistantMsg)
            newMessages.add(assistantMsg)

            // shouldExecuteTools decides whether the turn ends here, not whether toolCalls is
            // empty.
            if (!resp.shouldExecuteTools) {
                emit(TurnEvent.Done(newMessages.toList(), resp))
                return
            }

            // Counts tool rounds only. With maxToolRounds of 100, the 101st tool-requesting reply
            // ends the turn before any of its tools run.
            round++
            if (round > maxToolRounds) {
                emit(TurnEvent.Error("单次对话的工具调用次数过多，已自动停止，请重新组织指令。"))
                return
            }

            // 告知 UI 即将执行的工具
            for (call in resp.toolCalls) {
                // This is a second ToolStart for each call, now with its full arguments.
                emit(TurnEvent.ToolStart(call.id, call.name, call.arguments, isGeneratingArgs = false))
            }

            // ── 死循环检测（见上）──
            for (c in resp.toolCalls) {
                // Canonical serialization makes equal arguments written in a different key order
                // produce the same signature.
                val sig = "${c.name}|${JsonValue.obj(c.arguments).serialized(canonical = true)}"
                sigCount[sig] = (sigCount[sig] ?: 0) + 1
                if (c.name in WRITE_TOOLS) {
                    // 写类工具按 path（或 name）计数
                    val path = (c.arguments["path"]?.stringValue ?: c.arguments["name"]?.stringValue).orEmpty()
                    if (path.isNotEmpty()) pathCount[path] = (pathCount[path] ?: 0) + 1
                }
            }
            val maxSig = sigCount.values.maxOrNull() ?: 0
            val maxPath = pathCount.values.maxOrNull() ?: 0
            // The abort happens before execution, so calls that already got ToolStart are never
            // run.
            if (maxSig >= 5 || maxPath >= 7) {
                emit(TurnEvent.Error("检测到重复操作（疑似死循环），已自动收手。产出若已生成可直接查看；要继续改请告诉我具体方向。"))
                return
            }
            // 软警告：只注入一次纠正提示，工具仍照常执行。
            if (!warnedSig && (maxSig >= 3 || maxPath >= 4)) {
                history.add(LlmMessage.system(
                    "[系统纪律提示] 你在重复相近的操作。立刻收手：" +
                    "① 交付物若已生成（save_to_outputs/deliver_* 成功），就停下，用一两句话告诉老大做好了，别再读/改/重写来\"验证\"。" +
                    "② 若卡住了，别再重试同一招，换个方法或用 ask_user 问老大。" +
                    "③ 禁止无限自我打磨。"
                ))
                warnedSig = true
            }

            // ── 权限门禁：deny 的工具不真执行，合成错误结果回填给模型 ──
            val toExecute = mutableListOf<ToolCall>()
            val blockedOutputs = mutableMapOf<String, String>()
            if (gate == null) {
                toExecute.addAll(resp.toolCalls)
            } else {
                for (call in resp.toolCalls) {
                    val d = gate.evaluate(call)
                    // A denied call is not executed. It gets a synthetic error output that is
                    // returned to the model like a normal result.
                    if (d.allow) toExecute.add(call) else blockedOutputs[call.id] = "Error: blocked by permission policy: ${d.denyReason ?: ""}"
                }
            }

            // 执行放行的工具
            val executed = executor.execute(toExecute, turnId)
            // If two results share a call id, the later one wins.
            val execById = executed.associateBy { it.call.id }
            // 按 assistant 声明顺序合并执行结果与被拦截的结果
            val results = resp.toolCalls.mapNotNull { call ->
                execById[call.id] ?: blockedOutputs[call.id]?.let { DispatchedResult(call, it) }
            }

            for (r in results) {
                emit(TurnEvent.ToolResult(r.call.id, r.call.name, r.output))
                val toolMsg = LlmMessage.tool(output = r.output, toolCallId = r.call.id)
                history.add(toolMsg)
                newMessages.add(toolMsg)
            }
            incompleteRetries = 0 // 有实质进展，半截重试计数重置

            // 工具轮后：若本轮工具全是 remember_globally 且模型已给出正文 → 直接结束。
            val toolNames = resp.toolCalls.map { it.name }
            // A round that only stored memories and already has visible text ends the turn. The
            // response is rewritten with no tool calls and a finish reason of stop.
            if (toolNames.all { it == "remember_globally" } && !resp.content.isNullOrBlank()) {
                emit(TurnEvent.Done(newMessages.toList(), resp.copy(toolCalls = emptyList(), finishReason = "stop")))
                return
            }
            // 下一轮循环继续
        }
    }
}
