// Stand-in server: the account jobs beside sign-in: real-name identity and play-time (run sessions
// and their heartbeats), QR web login approval, a guest account's phone upgrade, data export and
// deletion, the appeal of a suspended account, and the accounts bound to one real-name identity
// (listed, and a guest's binding revoked after a security code).
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Identity(val name: String, val number: String, val age: Int)
class PlaySession(val id: String, val userId: String, var lastBeat: Long, var open: Boolean = true)
/** A web login shown as a QR code; [userAgent] is the User-Agent of the web client that asked for it. */
class QrSession(val id: String, val token: String, val expiresAt: Long, val userAgent: String = "", var status: String = "PENDING", var userId: String? = null)
class GuestPhoneOperation(val token: String, val guestId: String) {
    var phone = ""
    var state = "PENDING"
    var accountId = ""
}

class AccountArea(private val auth: AuthArea) {
    val agreementVersion = "2026-01"
    val identities = ConcurrentHashMap<String, Identity>()
    /** Play time a minor has left, in seconds, per account (adults play unmetered). */
    val playQuota = ConcurrentHashMap<String, Long>()
    var defaultMinorQuotaSeconds = 3600L
    val sessions = ConcurrentHashMap<String, PlaySession>()
    val qrSessions = ConcurrentHashMap<String, QrSession>()
    val phoneOperations = ConcurrentHashMap<String, GuestPhoneOperation>()
    val deletionChallenges = ConcurrentHashMap<String, String>()
    val appeals = ConcurrentHashMap<String, String>()
    /** Security challenges: challenge -> (binding, code); verified ones give a step-up proof. */
    val securityChallenges = ConcurrentHashMap<String, Pair<String, String>>()
    val stepUpProofs = ConcurrentHashMap<String, String>()

    /** What a web page shows as its QR code: a fresh pending web login for the client with [userAgent]. */
    fun newQrSession(userAgent: String = ""): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(auth.token(16).toByteArray()).take(43)
        val session = QrSession(UUID.randomUUID().toString(), token, System.currentTimeMillis() + 120_000, userAgent)
        qrSessions[session.id] = session
        return "wovoon://auth/scan?id=${session.id}&token=${session.token}"
    }

    fun remaining(userId: String): Long {
        val identity = identities[userId] ?: return 0
        return if (identity.age < 18) playQuota.getOrPut(userId) { defaultMinorQuotaSeconds } else -1
    }

    fun status(userId: String): Map<String, Any?> {
        val identity = identities[userId]
        val left = remaining(userId)
        val allowed = identity != null && left != 0L
        return mapOf(
            "identityStatus" to (if (identity == null) "UNVERIFIED" else "VERIFIED"),
            "age" to identity?.age, "minor" to (identity != null && identity.age < 18),
            "playAllowed" to allowed,
            "reasonCode" to when { identity == null -> "REAL_NAME_REQUIRED"; !allowed -> "PLAY_QUOTA_EXHAUSTED"; else -> "OK" },
            "message" to "", "serverTime" to isoNow(), "nextAllowedAt" to null, "remainingSeconds" to left,
            "monthlySpentCents" to 0, "agreementVersion" to agreementVersion,
            "realNameMasked" to identity?.let { it.name.take(1) + "*".repeat(it.name.length - 1) },
            "identityNumberMasked" to identity?.let { it.number.take(3) + "*".repeat(14) + it.number.takeLast(1) },
        )
    }

    /** Age from a mainland identity number, or null when its check digit or birth date is wrong. */
    fun ageOf(number: String): Int? {
        if (!Regex("[0-9]{17}[0-9X]").matches(number)) return null
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = (0 until 17).sumOf { (number[it] - '0') * weights[it] }
        if ("10X98765432"[sum % 11] != number[17]) return null
        val birth = runCatching { LocalDate.of(number.substring(6, 10).toInt(), number.substring(10, 12).toInt(), number.substring(12, 14).toInt()) }.getOrNull() ?: return null
        return java.time.Period.between(birth, LocalDate.now()).years.takeIf { it in 0..150 }
    }

    /** A heartbeat: charges a minor's quota with the time since the last beat. */
    fun beat(session: PlaySession): Long {
        val now = System.currentTimeMillis()
        val left = remaining(session.userId)
        if (left > 0) playQuota[session.userId] = (left - (now - session.lastBeat) / 1000).coerceAtLeast(0)
        session.lastBeat = now
        return remaining(session.userId)
    }
}

private suspend fun ApplicationCall.complianceFail(code: String) = fail(HttpStatusCode.Forbidden, code, code)

fun Routing.accountRoutes(area: AccountArea, auth: AuthArea) {
    get("/api/compliance/status") { call.requireUser(auth)?.let { call.ok(json(area.status(it.id))) } }
    post("/api/compliance/identity") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        if (area.identities.containsKey(user.id)) return@post call.complianceFail("IDENTITY_IMMUTABLE")
        if (body.flag("agreementAccepted") != true || body.text("agreementVersion") != area.agreementVersion) return@post call.badRequest("请阅读并同意实名认证说明")
        val name = body.text("legalName").orEmpty()
        val number = body.text("identityNumber").orEmpty()
        val age = area.ageOf(number)
        if (name.length !in 2..30 || age == null) return@post call.complianceFail("IDENTITY_INVALID")
        if (area.identities.values.any { it.number == number }) return@post call.complianceFail("IDENTITY_ALREADY_BOUND")
        if (age < 14 && body.flag("guardianConsent") != true) return@post call.complianceFail("IDENTITY_INVALID")
        area.identities[user.id] = Identity(name, number, age)
        call.ok(json(area.status(user.id)))
    }
    post("/api/apps/{id}/run-session") {
        val user = call.requireUser(auth) ?: return@post
        if (!area.identities.containsKey(user.id)) return@post call.complianceFail("REAL_NAME_REQUIRED")
        if (area.remaining(user.id) == 0L) return@post call.complianceFail("PLAY_QUOTA_EXHAUSTED")
        if (area.sessions.values.any { it.userId == user.id && it.open }) return@post call.complianceFail("PLAY_SESSION_ACTIVE")
        val session = PlaySession(UUID.randomUUID().toString(), user.id, System.currentTimeMillis())
        area.sessions[session.id] = session
        val id = call.parameters["id"].orEmpty()
        call.ok(obj(
            "launchUrl" to "/play/$id/index.html?$PLAY_SESSION=${session.id}", "playSessionId" to session.id,
            "playExpiresAt" to isoNow(45), "playRemainingSeconds" to area.remaining(user.id), "playServerTime" to isoNow(),
        ))
    }
    post("/api/compliance/sessions/{id}/heartbeat") {
        val user = call.requireUser(auth) ?: return@post
        val session = area.sessions[call.parameters["id"]]?.takeIf { it.userId == user.id && it.open }
            ?: return@post call.complianceFail("PLAY_SESSION_INVALID")
        val left = area.beat(session)
        call.ok(obj("sessionId" to session.id, "expiresAt" to isoNow(if (left == 0L) 0 else 45), "remainingSeconds" to left, "serverTime" to isoNow()))
    }
    post("/api/compliance/sessions/{id}/close") {
        val user = call.requireUser(auth) ?: return@post
        area.sessions[call.parameters["id"]]?.takeIf { it.userId == user.id }?.let { area.beat(it); it.open = false }
        call.ok()
    }

    post("/api/mobile/auth/qr/sessions/{id}/{action}") {
        val user = call.requireUser(auth) ?: return@post
        val session = area.qrSessions[call.parameters["id"]]
        if (session == null || session.token != call.jsonBody().text("scanToken") || System.currentTimeMillis() > session.expiresAt) {
            return@post call.badRequest("二维码已失效，请刷新网页后重新扫描")
        }
        if (session.userId != null && session.userId != user.id) return@post call.badRequest("二维码已被其他账号扫描")
        when (call.parameters["action"]) {
            "scan" -> if (session.status == "PENDING") { session.status = "SCANNED"; session.userId = user.id }
            "confirm" -> if (session.status == "SCANNED") session.status = "CONFIRMED"
            "cancel" -> if (session.status == "SCANNED") session.status = "CANCELLED"
            else -> return@post call.notFound()
        }
        call.ok(obj(
            "status" to session.status, "canceled" to (session.status == "CANCELLED"),
            "expiresAt" to java.time.Instant.ofEpochMilli(session.expiresAt).toString(),
            // The web client as its User-Agent names it: the first product token and the platform in its parentheses.
            "browserName" to session.userAgent.substringBefore(" "), "operatingSystem" to session.userAgent.substringAfter("(", "").substringBefore(")"),
            "networkHint" to "127.0.0.1",
        ))
    }

    post("/api/mobile/auth/guest/phone/challenge") {
        val user = call.requireUser(auth)?.takeIf { it.kind == "GUEST" } ?: return@post call.badRequest("仅游客账号可绑定手机号")
        val operation = GuestPhoneOperation(auth.token(), user.id)
        area.phoneOperations[operation.token] = operation
        call.ok(obj("operationToken" to operation.token))
    }
    post("/api/mobile/auth/guest/phone/send") {
        call.requireUser(auth) ?: return@post
        val phone = call.jsonBody().text("phone").orEmpty()
        if (!Regex("1[0-9]{10}").matches(phone)) return@post call.badRequest("手机号格式不正确")
        call.ok(obj("developmentCode" to auth.sendSms(phone)))
    }
    post("/api/mobile/auth/guest/phone/verify") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val operation = area.phoneOperations[body.text("operationToken")]?.takeIf { it.guestId == user.id && it.state == "PENDING" }
            ?: return@post call.badRequest("操作已失效，请重新开始")
        val phone = body.text("phone").orEmpty()
        if (!auth.takeSms(phone, body.text("code"))) return@post call.badRequest("验证码错误或已过期")
        operation.phone = phone
        val existing = auth.accounts.values.firstOrNull { it.phone == phone && it.kind != "GUEST" }
        operation.state = if (existing == null) "READY_TO_BIND" else "SWITCH_REQUIRED"
        operation.accountId = existing?.id.orEmpty()
        call.ok(obj("state" to operation.state, "accountId" to operation.accountId))
    }
    post("/api/mobile/auth/guest/phone/confirm") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val operation = area.phoneOperations[body.text("operationToken")]?.takeIf { it.guestId == user.id }
            ?: return@post call.badRequest("操作已失效，请重新开始")
        val account = when {
            operation.state == "READY_TO_BIND" -> auth.accounts.getValue(user.id).also { it.kind = "REGISTERED"; it.phone = operation.phone; operation.state = "BOUND" }
            // The app's switch sends switchExisting once its dialog's acknowledgement box is ticked; acknowledgeNoMerge goes false.
            operation.state == "SWITCH_REQUIRED" && body.flag("switchExisting") == true ->
                auth.accounts.getValue(operation.accountId).also { operation.state = "SWITCHED" }
            else -> return@post call.badRequest("请确认切换到已有账号")
        }
        operation.accountId = account.id
        call.ok(obj("state" to operation.state, "accountId" to account.id, "session" to auth.issueSession(account)))
    }
    post("/api/mobile/auth/guest/phone/status") {
        val operation = area.phoneOperations[call.jsonBody().text("operationToken")] ?: return@post call.badRequest("操作已失效")
        call.ok(obj("state" to operation.state, "accountId" to operation.accountId))
    }
    post("/api/mobile/auth/guest/phone/cancel") {
        area.phoneOperations[call.jsonBody().text("operationToken")]?.takeIf { it.state !in setOf("BOUND", "SWITCHED") }?.state = "CANCELLED"
        call.ok()
    }

    get("/api/me/data-export") {
        val user = call.requireUser(auth) ?: return@get
        call.ok(obj("profile" to user.toJson(auth), "identity" to area.status(user.id), "exportedAt" to isoNow()))
    }
    post("/api/mobile/auth/guest/deletion/challenge") {
        val user = call.requireUser(auth)?.takeIf { it.kind == "GUEST" } ?: return@post call.badRequest("仅游客账号可在此注销")
        if (call.jsonBody().text("recoveryToken").isNullOrBlank()) return@post call.badRequest("无法验证本机游客凭证")
        call.ok(obj("challenge" to auth.token().also { area.deletionChallenges[user.id] = it }))
    }
    post("/api/mobile/auth/guest/deletion/confirm") {
        val user = call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        if (!area.deletionChallenges.remove(user.id, body.text("challenge").orEmpty()) || body.text("confirmation").isNullOrBlank()) {
            return@post call.badRequest("注销确认无效")
        }
        auth.accounts.remove(user.id)
        call.ok(obj("deleted" to true))
    }

    get("/api/mobile/me/identity/accounts") {
        val user = call.requireUser(auth) ?: return@get
        val subject = area.identities[user.id]
        val bound = subject?.let { s -> area.identities.filterValues { it.number == s.number }.keys.mapNotNull { auth.accounts[it] } }.orEmpty()
        call.ok(obj(
            "guestCount" to bound.count { it.kind == "GUEST" }, "guestLimit" to 3,
            "subjectMaskedName" to subject?.let { it.name.take(1) + "*".repeat(it.name.length - 1) },
            "subjectMaskedNumber" to subject?.let { it.number.take(3) + "*".repeat(14) + it.number.takeLast(1) },
            "list" to bound.map { obj("bindingId" to "b-${it.id}", "accountId" to it.id, "accountKind" to it.kind, "displayName" to it.displayName, "username" to it.username, "current" to (it.id == user.id)) },
        ))
    }
    post("/api/mobile/security/challenges") {
        call.requireUser(auth) ?: return@post
        val bindingId = call.jsonBody().text("bindingId").orEmpty()
        val challenge = auth.token()
        val code = (100000..999999).random().toString()
        area.securityChallenges[challenge] = bindingId to code
        call.ok(obj("challenge" to challenge, "developmentCode" to code))
    }
    post("/api/mobile/security/challenges/verify") {
        call.requireUser(auth) ?: return@post
        val body = call.jsonBody()
        val (bindingId, code) = area.securityChallenges[body.text("challenge")] ?: return@post call.badRequest("验证已失效，请重新发送")
        if (code != body.text("code")) return@post call.badRequest("验证码错误")
        area.securityChallenges.remove(body.text("challenge"))
        call.ok(obj("stepUpProof" to auth.token().also { area.stepUpProofs[it] = bindingId }))
    }
    post("/api/mobile/me/identity/bindings/{id}/revoke") {
        val user = call.requireUser(auth) ?: return@post
        val bindingId = call.parameters["id"].orEmpty()
        if (area.stepUpProofs.remove(call.jsonBody().text("stepUpProof")) != bindingId) return@post call.badRequest("安全验证无效")
        val accountId = bindingId.removePrefix("b-")
        val subject = area.identities[user.id]
        if (subject == null || area.identities[accountId]?.number != subject.number || auth.accounts[accountId]?.kind != "GUEST") {
            return@post call.badRequest("只能解除本实名下的游客账号")
        }
        area.identities.remove(accountId)
        call.ok(obj("state" to "REVOKED"))
    }

    post("/api/auth/account-appeals") {
        val body = call.jsonBody()
        val suspension = auth.suspensions.values.firstOrNull { it.appealToken == body.text("token") }
            ?: return@post call.badRequest("请重新验证被封禁账号的登录身份")
        val content = body.text("content").orEmpty().trim()
        if (content.isEmpty() || content.length > 2000) return@post call.badRequest("请填写1至2000字的申诉说明")
        area.appeals[suspension.id] = content
        call.ok(obj("id" to suspension.id, "status" to "PENDING"))
    }
}

private const val PLAY_SESSION = "wovoon_play_session"
