// Stand-in server: the smaller areas — notifications and announcements, activity reports,
// push binding, content reports, feedback, purchases (every order stays unpaid), membership
// plans, legal consent, public capabilities, official picks, badges,
// and the Android release check of update/.
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.call
import io.ktor.server.request.receiveMultipart
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class Notification(val id: String, val userId: String, val title: String, val content: String, val targetUrl: String = "") {
    val createdAt = isoNow()
    var readAt = ""
    fun toJson() = obj("id" to id, "type" to "SYSTEM", "title" to title, "content" to content, "targetUrl" to targetUrl, "createdAt" to createdAt, "readAt" to readAt)
}

/**
 * One report the app sent to /api/public/activity: an app open (APP_OPEN), a foreground report
 * (OPEN, PAGE, HEARTBEAT) or a journey signal (FG_START, FG_STEP, FG_PING, FG_RETURN, FG_LEAVE,
 * which carry a stage and a sequence number).
 */
data class ActivityEvent(
    val type: String,
    val visitorId: String,
    val sessionId: String,
    val eventId: String,
    val page: String,
    val stage: String?,
    val sequence: Long?,
    val workId: String?,
)

class MiscArea(val auth: AuthArea) {
    private val ids = AtomicLong(100)
    val notifications = CopyOnWriteArrayList<Notification>()
    val announcements = CopyOnWriteArrayList(listOf(mapOf("id" to "a1", "title" to "欢迎", "content" to "欢迎使用", "contentHtml" to "<p>欢迎使用</p>", "level" to "INFO", "publishAt" to "2026-01-01T00:00:00Z", "targetUrl" to "")))
    /** Analytics events the signed-in app sent: user id, type and entry. */
    val analyticsEvents = CopyOnWriteArrayList<Triple<String, String, String>>()
    /** Checkout orders by order id: the work and the amount ordered in cents (every order stays unpaid). */
    val orders = ConcurrentHashMap<String, Pair<String, Long>>()
    /** The activity reports received, in order; an event id sent again (a retried app open) is kept once. */
    val activityEvents = CopyOnWriteArrayList<ActivityEvent>()
    val reports = ConcurrentHashMap<String, Map<String, Any?>>()
    val feedback = CopyOnWriteArrayList<Map<String, String>>()
    val consents = ConcurrentHashMap<String, Set<String>>()

    fun nextId(prefix: String) = "$prefix${ids.incrementAndGet()}"

    /** A running work's order of [amountCents] for its checkout, under [orderId]. */
    fun order(appId: String, orderId: String, amountCents: Long) { orders[orderId] = appId to amountCents }

    fun notify(userId: String, title: String, content: String, targetUrl: String = "") { notifications += Notification(nextId("n"), userId, title, content, targetUrl) }
}

fun Routing.miscRoutes(area: MiscArea, legal: LegalArea) {
    val auth = area.auth
    get("/api/notifications") { call.requireUser(auth)?.let { u -> call.ok(obj("items" to area.notifications.filter { it.userId == u.id }.reversed().map { it.toJson() })) } }
    get("/api/notifications/page") {
        val u = call.requireUser(auth) ?: return@get
        call.ok(obj("items" to area.notifications.filter { it.userId == u.id && it.readAt.isEmpty() }.map { it.toJson() }, "hasMore" to false))
    }
    get("/api/notifications/unread-count") { call.requireUser(auth)?.let { u -> call.ok(obj("count" to area.notifications.count { it.userId == u.id && it.readAt.isEmpty() })) } }
    put("/api/notifications/read-all") { call.requireUser(auth)?.let { u -> area.notifications.filter { it.userId == u.id }.forEach { it.readAt = isoNow() }; call.ok() } }
    put("/api/notifications/{id}/read") {
        val u = call.requireUser(auth) ?: return@put
        val n = area.notifications.firstOrNull { it.id == call.parameters["id"] && it.userId == u.id } ?: return@put call.notFound()
        n.readAt = isoNow(); call.ok(n.toJson())
    }
    delete("/api/notifications/{id}") { call.requireUser(auth)?.let { u -> area.notifications.removeIf { it.id == call.parameters["id"] && it.userId == u.id }; call.ok() } }
    get("/api/public/announcements") { call.ok(json(area.announcements)) }
    get("/api/public/announcements/{id}") { area.announcements.firstOrNull { it["id"] == call.parameters["id"] }?.let { call.ok(json(it)) } ?: call.notFound() }
    post("/api/public/activity") {
        val body = call.jsonBody()
        val visitor = body.text("visitorId").orEmpty()
        val type = body.text("type").orEmpty()
        // A report names its visitor, session, event and type; one without them is refused.
        if (visitor.isBlank() || type.isBlank() || body.text("sessionId").isNullOrBlank() || body.text("eventId").isNullOrBlank()) {
            return@post call.badRequest("活动上报缺少字段")
        }
        val event = ActivityEvent(
            type = type,
            visitorId = visitor,
            sessionId = body.text("sessionId").orEmpty(),
            eventId = body.text("eventId").orEmpty(),
            page = body.text("page").orEmpty(),
            stage = body.text("stage"),
            sequence = (body["sequence"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toLongOrNull(),
            workId = body.text("workId"),
        )
        if (area.activityEvents.none { it.visitorId == visitor && it.eventId == event.eventId }) area.activityEvents += event
        call.ok(obj("accepted" to true))
    }
    post("/api/mobile/me/analytics-events") {
        val u = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        area.analyticsEvents += Triple(u.id, body.text("type").orEmpty(), body.text("entry").orEmpty())
        call.ok(obj("accepted" to true))
    }
    post("/api/reports") {
        val u = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val key = "${u.id}:${body.text("targetType")}:${body.text("targetId")}"
        val duplicate = area.reports.containsKey(key)
        val report = area.reports.getOrPut(key) { mapOf("id" to area.nextId("r"), "status" to "PENDING", "submittedAt" to isoNow(), "reason" to body.text("reason"), "detail" to body.text("detail")) }
        call.ok(json(report + mapOf("duplicate" to duplicate, "message" to "已收到举报")))
    }
    post("/api/public/feedback") {
        call.requireUser(auth) ?: return@post
        val fields = mutableMapOf<String, String>()
        var images = 0
        call.receiveMultipart().forEachPart { part ->
            // The screenshots come as file parts named images; the stand-in keeps how many came.
            when (part) {
                is PartData.FormItem -> if (part.name == "images") images++ else fields[part.name.orEmpty()] = part.value
                is PartData.FileItem, is PartData.BinaryItem -> images++
                else -> Unit
            }
            part.dispose()
        }
        if (fields["description"].isNullOrBlank()) return@post call.badRequest("请填写问题描述")
        fields["images"] = images.toString()
        area.feedback += fields
        call.ok(obj("id" to area.nextId("f")))
    }
    post("/api/cloud/runtime/commerce/checkout-view") {
        val body = call.jsonBody()
        val (appId, amount) = area.orders[body.text("orderId")]?.takeIf { it.first == body.text("appId") } ?: return@post call.notFound()
        // Nothing pays an order here: it stays created (unpaid).
        call.ok(obj("appId" to appId, "orderId" to body.text("orderId"), "amountCents" to amount, "currency" to "CNY", "status" to "CREATED", "orderNo" to body.text("orderId")))
    }
    get("/api/public/membership/plans") {
        call.ok(json(listOf(mapOf("plan" to mapOf("code" to "BASIC", "name" to "基础版", "badge" to "", "description" to "入门套餐", "sortOrder" to 1),
            "version" to mapOf("monthlyPriceCents" to 1900, "trialDays" to 0, "currency" to "CNY"),
            "entitlements" to mapOf("maxServiceCpuMillicores" to 500, "maxServiceMemoryMb" to 512, "maxOwnerStorageGb" to 1, "monthlyTrafficGb" to 10)))))
    }
    get("/api/membership/me") { call.requireUser(auth)?.let { call.ok(obj("status" to "NONE")) } }
    get("/api/me/legal-consents/status") { call.requireUser(auth)?.let { u -> call.ok(consentStatus(legal, area.consents[u.id].orEmpty())) } }
    post("/api/me/legal-consents") {
        val u = call.requireUser(auth) ?: return@post
        val ids = (call.jsonBody()["documentIds"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { it.toString().trim('"') }
        area.consents[u.id] = area.consents[u.id].orEmpty() + ids
        call.ok(consentStatus(legal, area.consents.getValue(u.id)))
    }
    get("/api/public/legal-documents") { call.ok(json(legal.documents.values.map { it.toJson() })) }
    get("/api/public/mobile-capabilities") { call.ok(obj("communityScore" to false, "communityPeriods" to false)) }
    get("/api/public/work-badges") { call.ok(obj("revision" to 1, "categoryAliases" to emptyMap<String, String>(), "badges" to emptyList<Any>(), "selectedAppIds" to emptyList<Any>())) }
}

private fun consentStatus(legal: LegalArea, accepted: Set<String>): kotlinx.serialization.json.JsonElement {
    val required = legal.documents.values.filter { it.type == "PRIVACY" || it.type == "TERMS" }
    val missing = required.filter { it.id !in accepted }
    return obj("accepted" to missing.isEmpty(), "required" to required.map { it.toJson() }, "missing" to missing.map { it.toJson() })
}
