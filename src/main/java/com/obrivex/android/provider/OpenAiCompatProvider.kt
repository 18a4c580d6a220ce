/*
 * Streams chat completions from an OpenAI-style HTTP endpoint as a Flow of events. buildBody turns
 * a ChatRequest into a JSON body with streaming and usage reporting switched on. stream posts that
 * body and reads the server-sent-event lines, passing each data payload to a fresh
 * OpenAiCompatStreamAssembler and emitting whatever events it returns. It ends with a Complete
 * event built from finish(). Failures become ProviderError and are retried up to three times with
 * growing delays, but only while nothing has been emitted yet.
 */
package com.obrivex.android.provider

import com.obrivex.android.core.ChatRequest
import com.obrivex.android.core.ChatStreamEvent
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ModelProvider
import com.obrivex.android.core.ProviderError

import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line

import java.util.Locale

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class OpenAiCompatProvider(
    val config: ProviderConfig,
    /**
     * 可注入的 client；默认用带长超时的共享实例。
     */
    private val client: HttpClient = sharedClient,
) : ModelProvider {

    override val name: String get() = config.providerName
    override val defaultModel: String get() = config.model

    /** 构建请求体 JSON。 */
    private fun buildBody(request: ChatRequest): JsonValue {
        // The request's model overrides the configured one, and the same value drives message
        // conversion and the temperature check.
        val model = request.model ?: config.model
        val messages = OpenAiCompatMessageConverter.convert(request.messages, config.providerName, model)
        val body = buildMap<String, JsonValue> {
            put("model", JsonValue.str(model))
            put("messages", JsonValue.arr(messages))
            put("stream", JsonValue.bool(true))
            // A zero or negative maxTokens is sent as 1.
            put("max_tokens", JsonValue.int(request.maxTokens.coerceAtLeast(1)))
            put("stream_options", JsonValue.obj(mapOf("include_usage" to JsonValue.bool(true))))
            if (!temperatureForbidden(model, request.reasoningEffort)) {
                put("temperature", JsonValue.double(request.temperature))
            }
            (request.reasoningEffort?.takeIf { it.isNotEmpty() && it != "none" })?.let {
                put("reasoning_effort", JsonValue.str(it))
            }
            // A null or empty tool list sends neither tools nor tool_choice.
            request.tools?.takeIf { it.isNotEmpty() }?.let {
                put("tools", JsonValue.arr(OpenAiCompatMessageConverter.convertTools(it)))
                put("tool_choice", JsonValue.str("auto"))
            }
        }
        return JsonValue.obj(body)
    }

    override fun stream(request: ChatRequest): Flow<ChatStreamEvent> = flow {
        val body = buildBody(request)
        val baseUrl = config.baseUrl
        // With "base/v1" or "base/v1/", the endpoint becomes "base/v1/chat/completions"; a URL
        // already ending in that path is kept as is.
        val endpoint = when {
            baseUrl.endsWith("/chat/completions") -> baseUrl
            baseUrl.endsWith("/") -> baseUrl + "chat/completions"
            else -> baseUrl + "/chat/completions"
        }
        val apiKey = config.effectiveKey

        // This throws before the retry loop, so a missing platform key is never retried.
        if (config.providerName == "platform" && apiKey.isBlank()) {
            throw ProviderError.Network("登录会话不可用，请到「我的」页重新登录后再试。")
        }

        var attempt = 0
        while (true) {
            // Both the emitted flag and the assembler are recreated on each attempt, so a retry
            // starts from clean stream state.
            var emittedAny = false
            val assembler = OpenAiCompatStreamAssembler()
            try {
                val statement = client.preparePost(endpoint) {
                    contentType(ContentType.Application.Json)
                    header(HttpHeaders.Accept, "text/event-stream")
                    if (apiKey.isNotEmpty()) {
                        header(HttpHeaders.Authorization, "Bearer $apiKey")
                    }
                    for ((k, v) in config.extraHeaders) {
                        header(k, v)
                    }
                    setBody(body.serialized(false))
                }
                statement.execute { response ->
                    if (!response.status.isSuccess()) {
                        val code = response.status.value
                        // These become Network errors, and shouldRetry accepts every Network
                        // error, so they go through the same retry path.
                        if (code == 401 || code == 403) {
                            throw ProviderError.Network("登录已失效或 token 过期，请到「我的」页重新登录后，再发一次消息继续。")
                        }
                        // If the error body cannot be read, the Http error carries an empty
                        // string.
                        val text = runCatching { response.bodyAsText() }.getOrDefault("")
                        throw ProviderError.Http(code, text)
                    }
                    val channel = response.bodyAsChannel()
                    try {
                        currentCoroutineContext().ensureActive()
                        var line = channel.readUTF8Line()
                        while (line != null) {
                            if (line.startsWith("data:")) {
                                // "data:" is five characters; lines without this prefix, such as
                                // blank separators, are skipped.
                                val payload = line.substring(5).trim()
                                // Reading stops at [DONE], so anything the server sends after it
                                // is ignored.
                                if (payload == "[DONE]") {
                                    assembler.markTerminated()
                                    break
                                }
                                for (ev in assembler.feed(payload)) {
                                    // Once any event has reached the collector, later failures are
                                    // rethrown instead of retried, so events are not duplicated.
                                    emittedAny = true
                                    emit(ev)
                                }
                            }
                            currentCoroutineContext().ensureActive()
                            line = channel.readUTF8Line()
                        }
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // 读流异常不抛出，照常发出 Complete
                    }
                    // A broken stream after a successful status still ends with Complete, carrying
                    // whatever the assembler has gathered.
                    emit(ChatStreamEvent.Complete(assembler.finish()))
                }
                // Leaves the retry loop after one successful exchange.
                return@flow
            } catch (e: ProviderError) {
                if (emittedAny || !shouldRetry(e, attempt)) throw e
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                val pe = friendly(e)
                if (emittedAny || !shouldRetry(pe, attempt)) throw pe
            }
            // Attempts 0, 1 and 2 wait 300, 600 and 1200 ms; at attempt 3 shouldRetry refuses, so
            // there are at most four requests.
            delay(backoff(attempt))
            attempt++
        }
    }

    private fun shouldRetry(e: Throwable, attempt: Int): Boolean {
        if (attempt >= 3) return false
        // Only timeout-like (408), too-early (425), rate-limit (429) and server (5xx) statuses
        // count as retryable HTTP failures.
        return when (e) {
            is ProviderError.Http -> e.status == 408 || e.status == 425 || e.status == 429 || e.status >= 500
            is ProviderError.Network -> true
            else -> false
        }
    }

    private fun backoff(attempt: Int): Long = when (attempt) {
        0 -> 300L
        1 -> 600L
        else -> 1200L
    }

    /**
     * The three timeout types share one message; any other exception keeps its own message, or "IO
     * 错误" if it has none.
     */
    private fun friendly(e: Throwable): ProviderError = when (e) {
        is ProviderError -> e
        is HttpRequestTimeoutException,
        is SocketTimeoutException,
        is ConnectTimeoutException -> ProviderError.Network("请求超时：模型响应较慢或网络不稳，请点「继续」或重发再试。")
        else -> ProviderError.Network("网络请求失败：${e.message ?: "IO 错误"}")
    }

    companion object {
        /** 共享 client：连接 30s、socket 100s 超时，请求总时长不限。 */
        val sharedClient: HttpClient = HttpClient {
            install(HttpTimeout) {
                // The total request time is effectively unlimited for long streams; the socket
                // timeout still bounds silence between reads.
                requestTimeoutMillis = Long.MAX_VALUE
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 100_000
            }
            // Non-2xx responses do not throw here; stream checks the status itself.
            expectSuccess = false
        }

        /** 指定了推理强度，或 GPT-5 / o 系列模型时不发送 temperature。 */
        fun temperatureForbidden(model: String, reasoningEffort: String?): Boolean {
            if (!reasoningEffort.isNullOrEmpty() && reasoningEffort != "none") return true
            val m = model.lowercase(Locale.ROOT)
            // This is a plain substring test: "gpt-5-mini" and "o3-mini" match, while "gpt-4o"
            // does not.
            return m.contains("gpt-5") || m.contains("o1") || m.contains("o3") || m.contains("o4")
        }
    }
}
