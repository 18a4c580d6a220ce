/*
 * Runs one topic's conversation turns. `send` appends the user message to `history`, then prepends
 * fresh system messages. It trims the history copy to a token budget and streams the loop's events
 * to the collector. It updates `history` from `Done` events, or from partial text on cancellation.
 * `state` moves between running and idle around each send. `replaceHistory` shares the same list,
 * so it must not overlap an in-flight send.
 */
package com.obrivex.android.runtime

import com.obrivex.android.core.AgentEventContext
import com.obrivex.android.core.ChatRequest
import com.obrivex.android.core.ContentBlock
import com.obrivex.android.core.EventSink
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.LlmMessage
import com.obrivex.android.core.Role
import com.obrivex.android.core.TurnEvent
import com.obrivex.android.platform.nowEpochMillis
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext

/**
 * 一个话题的会话状态机。
 */
class ChatSession(
    val topicId: String,
    internal val loop: ChatTurnLoop,
    private val baseRequest: ChatRequest,
    initialHistory: List<LlmMessage> = emptyList(),
    private val systemPromptProvider: suspend () -> String,
    private val onAppend: (suspend (List<LlmMessage>) -> Unit)? = null,
    private val eventSink: EventSink? = null,
    /** 模型上下文窗口（总 token 预算）；<=0 表示不裁剪（全量回放）。 */
    private val maxContextTokens: () -> Int = { 0 },
) {
    /** 会话的完整对话历史（含 loop 产生的新消息）。 */
    private val history: MutableList<LlmMessage> = initialHistory.toMutableList()

    // Written from inside the flow and by `markStopping`, and read from other threads; `@Volatile`
    // makes those writes visible.
    @Volatile
    var state: RunState = RunState.idle
        private set

    /** 当前对话条数。 */
    val messageCount: Int get() = history.size

    /** 当前历史的快照副本。 */
    fun currentHistory(): List<LlmMessage> = history.toList()

    // `channelFlow` is cold, so nothing happens until it is collected, and each collection appends
    // the user message again.
    fun send(userText: String, ephemeralNote: String? = null): Flow<TurnEvent> = channelFlow {
        state = RunState.running
        val turnId = "turn_${nowEpochMillis()}"
        val userMsg = LlmMessage.user(userText)
        history.add(userMsg)
        onAppend?.invoke(listOf(userMsg))

        val system = systemPromptProvider()
        val systemMsgs = buildList {
            add(LlmMessage.system(system))
            // ephemeralNote 仅加入本次发送的 system 段，不进 history
            if (!ephemeralNote.isNullOrEmpty()) add(LlmMessage.system(ephemeralNote))
        }
        // 超长对话裁剪：留够模型回复空间 + 安全余量，绝不裁掉刚发的这条用户消息。
        val windowed = trimToWindow(history, systemMsgs)
        // The loop gets its own mutable copy, so whatever it adds to the snapshot never reaches
        // `history` directly.
        val snapshot = (systemMsgs + windowed).toMutableList()
        val partial = StringBuilder()
        try {
            withContext(
                AgentEventContext(
                    sink = eventSink,
                    topicId = topicId,
                    turnId = turnId
                )
            ) {
                loop.run(snapshot, baseRequest, turnId).collect { event ->
                    when (event) {
                        is TurnEvent.AssistantDelta -> partial.append(event.text)
                        is TurnEvent.Done -> {
                            // History only gains the loop's output when `Done` arrives, and it is
                            // persisted before `Done` is forwarded downstream.
                            history.addAll(event.newMessages)
                            onAppend?.invoke(event.newMessages)
                        }
                        else -> {}
                    }
                    send(event)
                }
            }
        } catch (c: CancellationException) {
            // 被取消时保留已流出的部分回复
            if (partial.isNotEmpty()) {
                val assistantMsg = LlmMessage.assistant(partial.toString())
                history.add(assistantMsg)
                onAppend?.invoke(listOf(assistantMsg))
            }
            // Rethrown so cancellation still propagates after the partial reply has been kept.
            throw c
        } catch (e: Exception) {
            // Other failures become an `Error` event and the flow completes normally; `trySend`
            // does not suspend.
            trySend(TurnEvent.Error("会话出错: ${e.message ?: e}"))
        } finally {
            // Resets to idle on every exit, which also overwrites a `stopping` set by
            // `markStopping`.
            state = RunState.idle
        }
    }

    // 上下文装配：只在「send 当下」裁剪发给模型的快照，不动 history。
    // 策略：total = systemTokens + Σhistory ≤ window − maxTokens − SAFETY_MARGIN；
    // 先丢最旧，至少保留末尾 KEEP_RECENT 条，再剥掉开头断裂的 tool 消息。

    private fun totalTokens(base: Int, msgs: List<LlmMessage>): Int =
        base + msgs.sumOf { estTokens(it) }

    private fun trimToWindow(full: List<LlmMessage>, systemMsgs: List<LlmMessage>): List<LlmMessage> {
        val window = maxContextTokens()
        if (window <= 0) return full                                  // 未配置 → 不裁
        // The model's reply space and the margin are reserved, with at least 1 token for the
        // reply. Example: window 32000 with maxTokens 4096 gives a budget of 32000 − 4096 − 4000 =
        // 23904.
        val budget = window - maxOf(1, baseRequest.maxTokens) - SAFETY_MARGIN
        if (budget <= 0) return full                                  // 极小窗口兜底，绝不生成负预算
        val base = systemMsgs.sumOf { estTokens(it) }
        var trimmed = full.toMutableList()
        // Stops at the last 6 messages even if they still exceed the budget, so the result can be
        // over budget.
        while (totalTokens(base, trimmed) > budget && trimmed.size > KEEP_RECENT) trimmed.removeAt(0)
        // Leading tool results whose calls were dropped are removed. This may leave fewer than 6
        // messages, but it stops at the first non-tool message.
        while (trimmed.isNotEmpty() && trimmed.first().role == Role.Tool) trimmed.removeAt(0)
        return trimmed
    }

    fun markStopping() { state = RunState.stopping }

    /**
     * 整体替换该会话的对话历史。不重放到 send 流，不影响 state 机。
     * 注意：调用前须先取消该话题的在飞 send，否则与其 append 冲突。
     */
    fun replaceHistory(messages: List<LlmMessage>) {
        history.clear(); history.addAll(messages)
    }

    companion object {
        private const val SAFETY_MARGIN = 4000   // 估算误差余量
        private const val KEEP_RECENT = 6        // 裁剪时至少保留的末尾条数

        /** 粗略 token 估算：CJK ≈2 字符/token；tool 调用计入其 JSON。保守偏大，免超限。 */
        private fun estTokens(m: LlmMessage): Int {
            var chars = 0
            // Only text blocks are counted; other content block types add nothing.
            m.content?.forEach { if (it is ContentBlock.Text) chars += it.text.length }
            chars += m.reasoningContent?.length ?: 0
            m.toolCalls?.forEach { chars += it.name.length + JsonValue.obj(it.arguments).serialized(false).length }
            // Rounds up and adds a fixed 4 per message; for example, 10 chars gives (10+1)/2 + 4 =
            // 9.
            return (chars + 1) / 2 + 4
        }
    }
}
