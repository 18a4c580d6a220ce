/*
 * Assembles an OpenAI-compatible streaming chat response from the JSON payloads of successive SSE
 * chunks. Each feed call updates shared mutable state (usage counters, text and reasoning buffers,
 * and per-index tool-call accumulators) and returns the deltas that chunk produced, so callers can
 * forward them right away. Callers feed every chunk in order, optionally call markTerminated, then
 * call finish once; finish reads the accumulated state to build the final LlmResponse. A
 * finish_reason or markTerminated decides whether a stream that stops counts as a natural end or
 * as truncated.
 */
package com.obrivex.android.provider

import com.obrivex.android.core.ChatStreamEvent
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.LlmResponse
import com.obrivex.android.core.LlmUsage
import com.obrivex.android.core.ToolCall

/**
 * OpenAI 兼容**流式**协议收口。
 *
 * 与非流式最大的工程差异：流式增量按 `index` 聚合 tool_call 的 arguments 碎片，
 * 工具参数可能跨多个增量到达，必须按 index 拼接成完整 JSON 字符串后再解析。
 *
 * 文本、思考链与工具参数的增量均即时 emit，不缓冲到流结束才发。
 */
class OpenAiCompatStreamAssembler {
    /** finish_reason 初值为 "stop"。 */
    private var finishReason: String = "stop"
    /**
     * Overwritten whenever a chunk carries non-null usage; a counter missing from that chunk is
     * reset to 0 rather than keeping its earlier value.
     */
    private val usage: LlmUsage = LlmUsage()
    /**
     * Holds the full answer text; finish reports null content when nothing was appended.
     */
    private val textBuf = StringBuilder()

    /** 思考链累积（`reasoning_content` / `reasoning`）。 */
    private val reasoningBuf = StringBuilder()

    /**
     * Collects one streamed tool call: id and name take the last non-empty value seen, while
     * argument fragments are concatenated in arrival order.
     */
    private class ToolAcc {
        var id: String = ""
        var name: String = ""
        var args: StringBuilder = StringBuilder()
    }
    /**
     * Keyed by the chunk's tool_calls index; finish sorts the keys, so arrival order does not
     * decide tool-call order.
     */
    private val tools: LinkedHashMap<Int, ToolAcc> = LinkedHashMap()

    /**
     * 流是否已自然收口：观察到非空 `finish_reason` 或调用方经 [markTerminated] 置位后为 true。
     * 收口后的 EOF 视为正常结束而非断流。
     */
    private var sawTerminator: Boolean = false

    /**
     * Sets the same flag as a non-empty finish_reason; it changes only how finish treats the
     * stream's end.
     */
    fun markTerminated() { sawTerminator = true }

    /**
     * 喂入一段 [json]（SSE 行首 `data:` 之后的 JSON 串）。
     * 返回本块新产生的事件列表（TextDelta / ThinkingDelta / ToolUse* 增量）；空串与 `[DONE]` 哨兵
     * 返回空（终态由 [finish] 给出）。`delta.content` 拼增量、`delta.tool_calls[i]` 按 index
     * 初始化/拼接碎片、`finish_reason` 捕获、`usage` 收割。
     * 工具相关事件在 id 缺省时使用兜底 id `"tool_$index"`（与 [finish] 同款兜底，
     * 使增量事件 toolCallId 与终局 ToolCall.id 一致），新建槽且已有 name 时前置
     * [ChatStreamEvent.ToolUseStart]。
     */
    fun feed(json: String): List<ChatStreamEvent> {
        val s = json.trim()
        if (s.isEmpty() || s == "[DONE]") return emptyList()
        // A chunk that fails lenient parsing is dropped without events or state changes.
        val root = JsonValue.parseLenient(s) ?: return emptyList()
        val out = mutableListOf<ChatStreamEvent>()

        // usage：每块覆盖写入（最后一块携带最终值）。
        root["usage"]?.takeIf { !it.isNull }?.let { usg ->
            usage.input = (usg["prompt_tokens"]?.intValue ?: 0L).toInt()
            usage.output = (usg["completion_tokens"]?.intValue ?: 0L).toInt()
            usg["prompt_tokens_details"]?.let { ptd ->
                usage.cacheRead = (ptd["cached_tokens"]?.intValue ?: 0L).toInt()
                usage.cacheCreate = (ptd["cache_creation_tokens"]?.intValue ?: 0L).toInt()
            }
        }

        // Chunks without choices, such as a usage-only final chunk, stop here after usage is
        // recorded; only the first choice is read.
        val choice = root["choices"]?.arrayValue?.firstOrNull() ?: return out
        // finish_reason 末次非空覆盖，同时置收口标。
        choice["finish_reason"]?.stringValue?.ifEmpty { null }?.let {
            finishReason = it
            sawTerminator = true
        }

        val delta = choice["delta"] ?: return out
        // 文本增量：累积 textBuf 并即时 emit。
        delta["content"]?.stringValue?.ifEmpty { null }?.let {
            textBuf.append(it)
            out.add(ChatStreamEvent.TextDelta(it))
        }
        // 思考链增量：优先 `delta.reasoning_content`，缺省时取 `delta.reasoning`；
        // 累积 reasoningBuf 并即时 emit ThinkingDelta。
        val reasoningPart = delta["reasoning_content"]?.stringValue ?: delta["reasoning"]?.stringValue
        reasoningPart?.ifEmpty { null }?.let {
            reasoningBuf.append(it)
            out.add(ChatStreamEvent.ThinkingDelta(it))
        }

        delta["tool_calls"]?.arrayValue?.forEach { tcd ->
            val index = (tcd["index"]?.intValue ?: 0L).toInt()
            // Checked before getOrPut, because getOrPut would create the slot and make every index
            // look existing.
            val isNew = tools[index] == null
            val acc = tools.getOrPut(index) { ToolAcc() }
            // Empty ids are ignored, so an id sent in the first fragment survives later fragments
            // that repeat it as "".
            tcd["id"]?.stringValue?.ifEmpty { null }?.let { acc.id = it }
            tcd["function"]?.let { fn ->
                fn["name"]?.stringValue?.ifEmpty { null }?.let { acc.name = it }
                fn["arguments"]?.stringValue?.ifEmpty { null }?.let { argsPart ->
                    acc.args.append(argsPart)
                    out.add(ChatStreamEvent.ToolUseInputDelta(
                        id = acc.id.ifEmpty { "tool_$index" },
                        jsonDelta = argsPart,
                    ))
                }
            }
            // 新建槽且已具备 name → 在本块事件最前插入一条 ToolUseStart。
            if (isNew && acc.name.isNotEmpty()) {
                out.add(
                    0,
                    ChatStreamEvent.ToolUseStart(
                        id = acc.id.ifEmpty { "tool_$index" },
                        name = acc.name,
                    ),
                )
            }
        }
        return out
    }

    /**
     * 流结束 → 终局 [LlmResponse]。按 index 顺序合成 ToolCall（`name` 缺省即跳过本槽；`id` 缺省兜底
     * `"tool_$index"`）；参数按 `args||"{}"` 解析，非对象/非法 JSON 时以空参数入列并记为 malformed。
     * 未收口且存在 malformed 槽 → `stopReason="incomplete"` 且不带工具调用。否则 toolCalls 非空则
     * `stopReason="tool_calls"`，已收口则取捕获的 finish_reason，其余为 "incomplete"。
     */
    fun finish(): LlmResponse {
        var malformed = false
        val toolCalls = mutableListOf<ToolCall>()
        // For example, indices 1 then 0 arriving in that order still produce calls ordered 0, 1.
        for (index in tools.keys.sorted()) {
            val acc = tools[index]!!
            if (acc.name.isEmpty()) continue
            // A call streamed with no argument fragments parses "{}" and gets an empty argument
            // map without being counted as malformed.
            val argsStr = acc.args.toString().ifEmpty { "{}" }
            val parsed = JsonValue.parseLenient(argsStr)
            // Valid JSON that is not an object, such as "[1]", is treated like unparseable text.
            val obj = (parsed as? JsonValue.Obj)?.entries
            if (obj == null) {
                malformed = true
            }
            toolCalls.add(
                ToolCall(
                    id = acc.id.ifEmpty { "tool_$index" },
                    name = acc.name,
                    arguments = obj ?: emptyMap(),
                ),
            )
        }
        val reachedTerminator = sawTerminator
        val text = textBuf.toString().ifEmpty { null }
        val reasoning = reasoningBuf.toString().ifEmpty { null }
        // For example, a stream cut off mid-arguments, with the text "{\"a\":" and no
        // finish_reason, returns no tool calls, so a half-built call is never returned.
        if (!reachedTerminator && malformed) {
            return LlmResponse(
                content = text,
                toolCalls = emptyList(),
                finishReason = "incomplete",
                usage = usage,
                reasoningContent = reasoning,
            )
        }
        // Tool calls take precedence, so a captured finish_reason of "length" with one complete
        // call still reports "tool_calls".
        val stopReason = when {
            toolCalls.isNotEmpty() -> "tool_calls"
            reachedTerminator -> finishReason
            else -> "incomplete"  // 未观察到收口
        }
        return LlmResponse(
            content = text,
            toolCalls = toolCalls,
            finishReason = stopReason,
            usage = usage,
            reasoningContent = reasoning,
        )
    }
}
