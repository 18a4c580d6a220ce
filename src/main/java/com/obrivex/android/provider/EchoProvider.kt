/*
 * Streams a fixed reply that quotes the text of the last user message, so a chat run can finish
 * with no model configured.
 */
package com.obrivex.android.provider

import com.obrivex.android.core.ChatRequest
import com.obrivex.android.core.ChatStreamEvent
import com.obrivex.android.core.LlmResponse
import com.obrivex.android.core.ModelProvider
import com.obrivex.android.core.Role
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** 无需配置即可跑通链路的 provider。 */
class EchoProvider : ModelProvider {
    override val name = "echo"
    override val defaultModel = "echo-1"

    override fun stream(request: ChatRequest): Flow<ChatStreamEvent> = flow {
        val lastUser = request.messages.lastOrNull { it.role == Role.User }?.textContent.orEmpty()
        val reply = "（离线回声模式，未配置模型）你说的是：$lastUser"
        // Sends the reply in 3-character deltas 15 ms apart, so a 30-character reply gives 10
        // deltas.
        reply.chunked(3).forEach { emit(ChatStreamEvent.TextDelta(it)); delay(15) }
        // Complete carries the whole reply, not only the last chunk.
        emit(ChatStreamEvent.Complete(LlmResponse(content = reply, finishReason = "stop")))
    }
}
