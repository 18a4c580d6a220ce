// Stand-in for the app's backend server (the gateway behind platform/): a small in-memory
// replacement that answers the endpoints the app calls, in the app's envelope
// {success, code, message, data}. It is not the real service; it keeps its state in memory and
// computes its answers from the requests it gets. Each area of endpoints lives in a file of its
// own beside this one and is registered in [StandInServer.routes].
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StandInServer(private val requestedPort: Int = 0) {
    val legal = LegalArea()
    val push = PushArea()
    val release = ReleaseArea()
    val chat = ChatArea()
    val auth = AuthArea()
    val works = WorksArea(auth)
    val browse = BrowseArea(works)
    val messages = MessagesArea(auth)
    val misc = MiscArea(auth)
    val account = AccountArea(auth)
    val community = CommunityArea(auth, works)
    val profile = ProfileArea(auth, works, community)
    val creator = CreatorArea(auth, works)
    val workJobs = WorkJobsArea(account)
    val dns = DnsArea()

    private var engine: ApplicationEngine? = null

    /** http://127.0.0.1:<port>, once started. */
    lateinit var baseUrl: String
        private set

    private fun Routing.routes() {
        legalRoutes(legal)
        adsRoutes(ads)
        pushRoutes(push)
        releaseRoutes(release)
        chatRoutes(chat)
        authRoutes(auth)
        worksRoutes(works)
        commentRoutes(works)
        browseRoutes(browse)
        messageRoutes(messages)
        miscRoutes(misc, legal)
        accountRoutes(account, auth)
        communityRoutes(community)
        profileRoutes(profile)
        creatorRoutes(creator)
        workJobRoutes(workJobs, auth)
        dnsRoutes(dns)
    }

    fun start(): StandInServer {
        val server = embeddedServer(CIO, port = requestedPort, host = "127.0.0.1") {
            install(WebSockets)
            routing { routes() }
        }
        server.start(wait = false)
        val port = runBlocking { server.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$port"
        engine = server
        return this
    }

    fun stop() {
        engine?.stop(0, 1000)
        engine = null
    }
}

/** The app's envelope around a successful answer. */
suspend fun ApplicationCall.ok(data: JsonElement = JsonNull) = respondText(
    buildJsonObject {
        put("success", true)
        put("code", "0")
        put("message", "ok")
        put("data", data)
    }.toString(),
    ContentType.Application.Json,
)

/** The app's envelope around a refusal, with an HTTP status that matches it. */
suspend fun ApplicationCall.fail(status: HttpStatusCode, code: String, message: String) = respondText(
    buildJsonObject {
        put("success", false)
        put("code", code)
        put("message", message)
        put("data", JsonNull)
    }.toString(),
    ContentType.Application.Json,
    status,
)

/** The request's JSON body; an empty or non-object body reads as an empty object. */
suspend fun ApplicationCall.jsonBody(): JsonObject =
    runCatching { Json.parseToJsonElement(receiveText()) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())

fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.flag(name: String): Boolean? = (this[name] as? JsonPrimitive)?.booleanOrNull

/** Kotlin values (strings, numbers, booleans, maps, lists, null) as JSON, so the areas can answer in one line. */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonElement = json(mapOf(*pairs))

/** The present time as the app expects it: ISO-8601 with an offset. */
fun isoNow(plusSeconds: Long = 0): String = java.time.Instant.now().plusSeconds(plusSeconds).toString()

suspend fun ApplicationCall.notFound() = fail(HttpStatusCode.NotFound, "NOT_FOUND", "not found")
suspend fun ApplicationCall.badRequest(message: String) = fail(HttpStatusCode.BadRequest, "BAD_REQUEST", message)

/** Runs the server on the port given as the first argument (8080 if none) until the process ends. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("stand-in server on ${server.baseUrl}")
    Thread.currentThread().join()
}
