// Stand-in server: a plain stand-in for a language model behind the gateway. It is not a model:
// it answers a chat completions POST /chat/completions with a Server-Sent-Events stream that
// it computes from the request alone, and lists its stand-in models at GET /api/llm/v1/models.
//  - When the last user text names one of the request's tools followed by a JSON object
//    (`write_file {"path": "a.txt", "content": "hi"}`), each such call is answered in turn, one
//    tool call per round; once every asked call has its tool result, the reply quotes the last
//    result.
//  - Otherwise the reply streams a short "thinking" part and then echoes the last user text.
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ChatArea {
    val models = mutableListOf("standin-chat", "standin-reasoner")

    /** Every chat request body received, newest last. */
    val requests = mutableListOf<JsonObject>()

    /** One step of a reply: text, reasoning, or a tool call with its JSON arguments. */
    sealed class Step {
        data class Text(val text: String) : Step()
        data class Thinking(val text: String) : Step()
        data class Call(val id: String, val name: String, val arguments: String) : Step()
    }

    /** Works out the reply to a chat request. */
    fun reply(body: JsonObject): List<Step> {
        val messages = body["messages"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        val toolNames = body["tools"]?.jsonArray?.mapNotNull {
            it.jsonObject["function"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull
        }.orEmpty()
        val lastUser = messages.indexOfLast { it["role"]?.jsonPrimitive?.contentOrNull == "user" }
        val userText = if (lastUser >= 0) textOf(messages[lastUser]) else ""
        val after = if (lastUser >= 0) messages.drop(lastUser + 1) else emptyList()
        val results = after.filter { it["role"]?.jsonPrimitive?.contentOrNull == "tool" }
        val asked = askedCalls(userText, toolNames)
        if (asked.isNotEmpty()) {
            if (results.size < asked.size) {
                val (name, args) = asked[results.size]
                return listOf(Step.Call("call_${lastUser}_${results.size}", name, args))
            }
            return listOf(Step.Text("已完成：" + textOf(results.last()).lineSequence().first()))
        }
        val model = body["model"]?.jsonPrimitive?.contentOrNull.orEmpty()
        return listOf(Step.Thinking("用户说：$userText"), Step.Text("[$model] 收到：$userText"))
    }

    private fun textOf(message: JsonObject): String = when (val c = message["content"]) {
        is JsonPrimitive -> c.contentOrNull.orEmpty()
        is JsonArray -> c.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty() }
        else -> ""
    }

    /** Each `<tool name> {json}` in the text, in order of appearance. */
    private fun askedCalls(text: String, toolNames: List<String>): List<Pair<String, String>> {
        val found = mutableListOf<Triple<Int, String, String>>()
        for (name in toolNames) {
            Regex("""(?<![A-Za-z0-9_])${Regex.escape(name)}\s*\{""").findAll(text).forEach { m ->
                val start = m.range.last
                val end = jsonObjectEnd(text, start)
                if (end > start) found += Triple(m.range.first, name, text.substring(start, end))
            }
        }
        return found.sortedBy { it.first }.map { it.second to it.third }
    }

    /** The index just past the JSON object that opens at [start], or -1. */
    private fun jsonObjectEnd(text: String, start: Int): Int {
        var depth = 0; var inString = false; var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            if (escaped) { escaped = false; continue }
            if (c == '\\') { escaped = true; continue }
            if (c == '"') { inString = !inString; continue }
            if (inString) continue
            if (c == '{') depth++
            if (c == '}' && --depth == 0) return i + 1
        }
        return -1
    }
}

private fun chunk(delta: JsonObject, finish: String?) = buildJsonObject {
    put("id", "chatcmpl-standin")
    put("object", "chat.completion.chunk")
    putJsonArray("choices") {
        add(buildJsonObject {
            put("index", 0)
            put("delta", delta)
            put("finish_reason", finish?.let { JsonPrimitive(it) } ?: kotlinx.serialization.json.JsonNull)
        })
    }
}

fun Routing.chatRoutes(area: ChatArea) {
    get("/api/llm/v1/models") {
        call.ok(buildJsonArray { area.models.forEach { add(buildJsonObject { put("id", it); put("object", "model") }) } })
    }
    post("/chat/completions") {
        val token = call.request.header(HttpHeaders.Authorization)?.removePrefix("Bearer")?.trim().orEmpty()
        if (token.isEmpty()) {
            call.respondText("""{"error":{"message":"missing token"}}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
            return@post
        }
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject
        synchronized(area) { area.requests += body }
        val steps = area.reply(body)
        call.respondTextWriter(ContentType.Text.EventStream) {
            fun send(o: JsonObject) { write("data: $o\n\n"); flush() }
            var calls = 0
            for (step in steps) when (step) {
                is ChatArea.Step.Thinking -> send(chunk(buildJsonObject { put("reasoning_content", step.text) }, null))
                is ChatArea.Step.Text -> step.text.chunked(4).forEach { send(chunk(buildJsonObject { put("content", it) }, null)) }
                is ChatArea.Step.Call -> {
                    val index = calls++
                    fun call(name: String?, args: String) = buildJsonObject {
                        putJsonArray("tool_calls") {
                            add(buildJsonObject {
                                put("index", index)
                                if (name != null) { put("id", step.id); put("type", "function") }
                                putJsonObject("function") { if (name != null) put("name", name); put("arguments", args) }
                            })
                        }
                    }
                    send(chunk(call(step.name, ""), null))
                    step.arguments.chunked(16).forEach { send(chunk(call(null, it), null)) }
                }
            }
            send(chunk(buildJsonObject {}, if (calls > 0) "tool_calls" else "stop"))
            send(buildJsonObject {
                putJsonArray("choices") {}
                putJsonObject("usage") { put("prompt_tokens", 10); put("completion_tokens", 5) }
            })
            write("data: [DONE]\n\n")
            flush()
        }
    }
}
