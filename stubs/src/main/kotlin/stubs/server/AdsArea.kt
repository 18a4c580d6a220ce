// Stand-in server: the ads area. It serves the GroMore ads config the app reads
// (GET /api/public/ads/gromore/config), takes the ad observations the app uploads
// (POST /api/public/ads/gromore/observations) and authorizes ads inside a running work
// (POST /api/public/ads/runtime/authorize), binding each rewarded request to a reward.
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

data class AdPlacement(
    val code: String,
    val aggregateSlot: String,
    val enabled: Boolean = true,
    val minIntervalSeconds: Int = 0,
    val dailyLimit: Int = 100,
    val feedInterval: Int = 5,
    val loadTimeoutMillis: Int = 3000,
) {
    val format: String get() = if (code == "SPLASH" || code == "REWARDED") code else "FEED"
}

class AdsArea {
    var revision = 1
    var appId = "5001121"
    var enabled = true
    val placements = linkedMapOf(
        "SPLASH" to AdPlacement("SPLASH", "102000001"),
        "RECOMMENDATION" to AdPlacement("RECOMMENDATION", "102000002"),
        "DISCOVERY" to AdPlacement("DISCOVERY", "102000003"),
        "MORE" to AdPlacement("MORE", "102000004"),
        "REWARDED" to AdPlacement("REWARDED", "102000005"),
    )

    /** Every observation the app uploaded, as sent. */
    val observations = CopyOnWriteArrayList<JsonObject>()
    /** The rewards bound to rewarded requests, by request id. */
    val rewards = linkedMapOf<String, JsonObject>()

    fun place(placement: AdPlacement) {
        placements[placement.code] = placement
        revision += 1
    }

    fun config(): JsonObject = buildJsonObject {
        put("revision", revision)
        put("appId", appId)
        put("enabled", enabled)
        putJsonArray("placements") {
            placements.values.forEach { p ->
                add(buildJsonObject {
                    put("code", p.code)
                    put("format", p.format)
                    put("enabled", p.enabled)
                    put("aggregateSlot", p.aggregateSlot)
                    put("minIntervalSeconds", p.minIntervalSeconds)
                    put("dailyLimit", p.dailyLimit)
                    put("feedInterval", p.feedInterval)
                    put("loadTimeoutMillis", p.loadTimeoutMillis)
                })
            }
        }
    }

    /** The answer to a work's ad request: a GroMore source for rewarded and interstitial ads. */
    fun authorize(body: JsonObject): JsonObject {
        val format = body.text("format").orEmpty()
        val placement = placements["REWARDED"]
        if (format == "capabilities") return buildJsonObject {
            put("status", "ready")
            putJsonArray("formats") { if (enabled && placement?.enabled == true) add("rewarded"); add("interstitial") }
        }
        if (!enabled || placement == null || !placement.enabled || format !in setOf("rewarded", "interstitial")) {
            return buildJsonObject { put("status", "unavailable"); put("reason", "NO_AUTHORIZED_SOURCE") }
        }
        val requestId = UUID.randomUUID().toString()
        val userId = UUID.nameUUIDFromBytes(body.text("sessionId").orEmpty().toByteArray()).toString()
        val signature = MessageDigest.getInstance("SHA-256").digest("$requestId:$userId".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val reward = buildJsonObject {
            put("requestId", requestId)
            put("userId", userId)
            put("customData", "dev:$requestId:$signature")
            put("rewardName", "金币")
            put("rewardAmount", 10)
        }
        synchronized(rewards) { rewards[requestId] = reward }
        return buildJsonObject {
            put("status", "ready")
            put("provider", "GROMORE")
            put("requestId", requestId)
            putJsonObject("config") {
                put("enabled", true)
                put("aggregateSlot", placement.aggregateSlot)
                put("minIntervalSeconds", placement.minIntervalSeconds)
                put("dailyLimit", placement.dailyLimit)
                put("minPlaySeconds", 30)
                put("loadTimeoutMillis", placement.loadTimeoutMillis)
            }
            if (format == "rewarded") put("reward", reward)
        }
    }
}

private val adsAreas = java.util.Collections.synchronizedMap(java.util.WeakHashMap<StandInServer, AdsArea>())

/** This server's ads area (one per server). */
val StandInServer.ads: AdsArea get() = adsAreas.getOrPut(this) { AdsArea() }

fun Routing.adsRoutes(area: AdsArea) {
    get("/api/public/ads/gromore/config") {
        if (call.request.queryParameters["platform"] != "ANDROID") {
            return@get call.fail(HttpStatusCode.BadRequest, "BAD_PLATFORM", "unknown platform")
        }
        call.ok(area.config())
    }
    post("/api/public/ads/gromore/observations") {
        val body = call.jsonBody()
        val kind = body.text("kind")
        if (body.text("id").isNullOrBlank() || kind !in setOf("IMPRESSION", "COMPLETE") || body.text("placement").isNullOrBlank()) {
            return@post call.fail(HttpStatusCode.UnprocessableEntity, "BAD_OBSERVATION", "observation incomplete")
        }
        area.observations += body
        call.ok(JsonPrimitive(true))
    }
    post("/api/public/ads/runtime/authorize") {
        call.ok(area.authorize(call.jsonBody()))
    }
}
