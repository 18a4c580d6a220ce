// Stand-in server: accounts and sessions (captcha, SMS code, password, remembered device, guest and carrier sign-in,
// token refresh, logout), the signed-in user's profile (/api/me) and the public social profile.
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class Account(val id: String, var phone: String, var kind: String = "REGISTERED") {
    var username = "user_$id"
    var displayName = "用户$id"
    var bio = ""
    var avatarUrl = ""
    var bannerUrl = ""
    var password: String? = null
    var directMessagePolicy = "EVERYONE"
    var recommendationOptOut = false
    val following: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun toJson(area: AuthArea) = area.verificationStatus(id).let { verification -> obj(
        "id" to id, "username" to username, "displayName" to displayName, "nickname" to displayName,
        "phone" to phone, "avatarUrl" to avatarUrl, "bannerUrl" to bannerUrl, "bio" to bio,
        "followerCount" to area.followers(id), "followingCount" to following.size,
        "profileModerationStatus" to "APPROVED", "recommendationOptOut" to recommendationOptOut,
        "directMessagePolicy" to directMessagePolicy, "developerVerificationStatus" to verification,
        // A creator is verified once the developer verification is approved and a work has been submitted.
        "role" to "USER", "creatorVerified" to (verification == "APPROVED" && area.workCount(id) > 0), "hasSubmittedWork" to (area.workCount(id) > 0),
        "accountKind" to kind, "hasPassword" to (password != null),
    ) }
}

/** A signed-in device of an account: its current tokens and the User-Agent it last called with. */
class AuthSession(val id: String, val userId: String, var access: String, var refresh: String) { var userAgent = "" }

/** A suspended account: sign-in answers ACCOUNT_SUSPENDED with this, and the token files an appeal. */
class Suspension(val id: String, val reason: String, val appealToken: String)

class AuthArea {
    /** Suspended accounts by account id. */
    val suspensions = ConcurrentHashMap<String, Suspension>()
    private val random = SecureRandom()
    private val ids = AtomicLong(1000)
    val accounts = ConcurrentHashMap<String, Account>()
    private val captchas = ConcurrentHashMap<String, String>()
    private val smsCodes = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    /** Signed-in devices by session id; a refresh keeps the session and renews its tokens. */
    val sessions = ConcurrentHashMap<String, AuthSession>()
    private val guestChallenges = ConcurrentHashMap.newKeySet<String>()
    /** Remembered devices: login token to account id, issued by an SMS sign-in that asked to remember the device. */
    private val rememberedTokens = ConcurrentHashMap<String, String>()
    /** Guest recovery tokens (kept by the device that created the guest) to account id. */
    val guestRecoveries = ConcurrentHashMap<String, String>()
    /** The last captcha issued and whether guest challenges count as expired (for tests). */
    @Volatile var lastCaptchaId: String? = null
    @Volatile var expireGuestChallenges = false
    /** An account's works, published posts and developer verification status, answered by the areas that keep them. */
    var workCount: (String) -> Int = { 0 }
    var postCount: (String) -> Int = { 0 }
    var verificationStatus: (String) -> String = { "UNVERIFIED" }
    /** Lifetime of an access token in seconds, as sent in expiresIn. */
    var accessTokenSeconds = 900L

    fun token(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun digits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")

    /** The answer of an issued captcha (the image a person reads; tests ask here). */
    fun captchaAnswer(challengeId: String): String? = captchas[challengeId]

    /** Ends every access token, as their expiry would: the next call with one gets a 401. */
    fun expireAccessTokens() = accessTokens.clear()

    fun followers(userId: String) = accounts.values.count { userId in it.following }

    fun accountForPhone(phone: String): Account =
        accounts.values.firstOrNull { it.phone == phone } ?: newAccount(phone, "REGISTERED")

    fun newAccount(phone: String, kind: String): Account =
        Account(ids.incrementAndGet().toString(), phone, kind).also { accounts[it.id] = it }

    fun issueSession(account: Account, sessionId: String = token(8)): Map<String, Any?> {
        val access = token(); val refresh = token()
        accessTokens[access] = account.id
        refreshTokens[refresh] = account.id
        sessions.getOrPut(sessionId) { AuthSession(sessionId, account.id, access, refresh) }.also { it.access = access; it.refresh = refresh }
        return mapOf("accessToken" to access, "refreshToken" to refresh, "userId" to account.id,
            "expiresIn" to accessTokenSeconds, "accountKind" to account.kind)
    }

    fun userOf(call: ApplicationCall): Account? = call.request.header("Authorization")?.removePrefix("Bearer ")?.let { access ->
        sessionOf(access)?.userAgent = call.request.header("User-Agent").orEmpty()
        accessTokens[access]?.let(accounts::get)
    }

    fun sessionOf(access: String?): AuthSession? = sessions.values.firstOrNull { it.access == access }

    fun userOfTicket(userId: String): Account? = accounts[userId]

    fun newCaptcha(length: Int): Pair<String, String> = token(8).also { captchas[it] = digits(length); lastCaptchaId = it } to PIXEL_PNG

    fun lastCaptcha(): String? = lastCaptchaId
    fun lastSmsCode(phone: String): String? = smsCodes[phone]

    fun takeCaptcha(id: String?, answer: String?): Boolean = id != null && captchas.remove(id)?.equals(answer?.trim(), true) == true

    fun sendSms(phone: String): String = digits(6).also { smsCodes[phone] = it }

    fun takeSms(phone: String, code: String?): Boolean = code != null && smsCodes[phone] == code && smsCodes.remove(phone) != null

    fun refresh(refreshToken: String?): Map<String, Any?>? {
        val session = sessions.values.firstOrNull { it.refresh == refreshToken }
        return refreshToken?.let(refreshTokens::remove)?.let(accounts::get)?.let { issueSession(it, session?.id ?: token(8)) }
    }

    /** Ends the session that holds [refreshToken]: its refresh and access tokens stop working. */
    fun revoke(refreshToken: String?) {
        refreshToken?.let(refreshTokens::remove)
        sessions.values.filter { it.refresh == refreshToken }.forEach { sessions.remove(it.id); accessTokens.remove(it.access) }
    }

    /** A session with a new remembered-device token for [account]. */
    fun rememberDevice(account: Account): Map<String, Any?> =
        issueSession(account) + mapOf("rememberedLoginToken" to token().also { rememberedTokens[it] = account.id }, "rememberedLoginExpiresAt" to isoNow(30L * 86400))

    /** The account a remembered-device token was issued to, when it belongs to [phone]. */
    fun rememberedAccount(phone: String?, token: String?): Account? =
        token?.let(rememberedTokens::get)?.let(accounts::get)?.takeIf { phone != null && it.phone == phone }

    fun newGuestChallenge(): String = token().also { guestChallenges += it }
    fun takeGuestChallenge(challenge: String?): Boolean = challenge != null && guestChallenges.remove(challenge) && !expireGuestChallenges

    companion object {
        /** A 1×1 PNG: the stand-in's captcha picture. */
        const val PIXEL_PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}

/** The signed-in account, or a 401 answer and null. */
/** Answers ACCOUNT_SUSPENDED when [account] is suspended, and says whether it did. */
suspend fun ApplicationCall.suspended(auth: AuthArea, account: Account): Boolean {
    val suspension = auth.suspensions[account.id] ?: return false
    respondText(obj("success" to false, "code" to "ACCOUNT_SUSPENDED", "message" to suspension.reason,
        "data" to mapOf("suspensionId" to suspension.id, "reason" to suspension.reason, "appealToken" to suspension.appealToken)).toString(),
        io.ktor.http.ContentType.Application.Json, HttpStatusCode.Forbidden)
    return true
}

suspend fun ApplicationCall.requireUser(auth: AuthArea): Account? =
    auth.userOf(this) ?: run { fail(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "请先登录"); null }

fun Routing.authRoutes(auth: AuthArea) {
    get("/api/public/auth/capabilities") { call.ok(obj("guestLogin" to true, "guestRecovery" to true)) }
    get("/api/auth/captcha") {
        // The SMS sign-in scene asks six digits; the other captchas (password, deletion) five.
        val length = if (call.request.queryParameters["scene"] == "SMS_LOGIN") 6 else 5
        val (id, image) = auth.newCaptcha(length)
        call.ok(obj("challengeId" to id, "imageDataUrl" to image, "answerLength" to length))
    }
    post("/api/mobile/auth/sms/send") {
        val body = call.jsonBody()
        val phone = body.text("phone").orEmpty()
        if (!auth.takeCaptcha(body.text("challengeId"), body.text("challengeAnswer"))) return@post call.badRequest("图形验证码错误")
        if (!Regex("1[0-9]{10}").matches(phone)) return@post call.badRequest("手机号格式不正确")
        call.ok(obj("requestId" to auth.token(8), "developmentCode" to auth.sendSms(phone)))
    }
    post("/api/mobile/auth/phone/verify") {
        val body = call.jsonBody()
        val phone = body.text("phone").orEmpty()
        if (!auth.takeCaptcha(body.text("challengeId"), body.text("challengeAnswer"))) return@post call.badRequest("图形验证码错误")
        val known = auth.rememberedAccount(phone, body.text("rememberedLoginToken")).takeIf { body.flag("rememberDevice") == true }
        if (known != null) {
            if (!call.suspended(auth, known)) call.ok(obj("remembered" to true, "session" to auth.issueSession(known)))
            return@post
        }
        call.ok(obj("remembered" to false, "requestId" to auth.token(8), "developmentCode" to auth.sendSms(phone)))
    }
    post("/api/mobile/auth/sms/verify") {
        val body = call.jsonBody()
        val phone = body.text("phone").orEmpty()
        if (!auth.takeSms(phone, body.text("code"))) return@post call.badRequest("验证码错误或已过期")
        val account = auth.accountForPhone(phone)
        if (call.suspended(auth, account)) return@post
        call.ok(json(if (body.flag("rememberDevice") == true) auth.rememberDevice(account) else auth.issueSession(account)))
    }
    post("/api/mobile/auth/password/login") {
        val body = call.jsonBody()
        if (!auth.takeCaptcha(body.text("challengeId"), body.text("challengeAnswer"))) return@post call.badRequest("图形验证码错误")
        val account = auth.accounts.values.firstOrNull { it.phone == body.text("account") || it.username == body.text("account") }
        if (account?.password == null || account.password != body.text("password")) return@post call.badRequest("账号或密码错误")
        if (call.suspended(auth, account)) return@post
        call.ok(json(auth.issueSession(account)))
    }
    post("/api/mobile/auth/remembered/login") {
        val body = call.jsonBody()
        val known = auth.rememberedAccount(body.text("phone"), body.text("rememberedLoginToken"))
            ?: return@post call.ok(obj("remembered" to false))
        if (call.suspended(auth, known)) return@post
        call.ok(obj("remembered" to true, "session" to auth.issueSession(known)))
    }
    post("/api/mobile/auth/session") {
        val session = auth.refresh(call.jsonBody().text("refreshToken"))
            ?: return@post call.fail(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "登录已过期")
        call.ok(json(session))
    }
    post("/api/mobile/auth/logout") { auth.revoke(call.jsonBody().text("refreshToken")); call.ok() }
    get("/api/mobile/auth/carrier/config") { call.notFound() }
    post("/api/mobile/auth/guest/challenge") { call.ok(obj("challenge" to auth.newGuestChallenge(), "expiresAt" to isoNow(300))) }
    post("/api/mobile/auth/guest/login") {
        val body = call.jsonBody()
        if (!auth.takeGuestChallenge(body.text("challenge"))) return@post call.fail(HttpStatusCode.BadRequest, "GUEST_CHALLENGE_EXPIRED", "游客验证已过期")
        // A known recovery token signs its guest in again; without one a guest is created only when asked.
        val recovery = body.text("recoveryToken")?.takeIf { auth.guestRecoveries[it]?.let(auth.accounts::get)?.kind == "GUEST" }
            ?: if (body.flag("createIfMissing") == true) auth.token(32).take(64).also { auth.guestRecoveries[it] = auth.newAccount("", "GUEST").id }
            else return@post call.fail(HttpStatusCode.Conflict, "GUEST_RECOVERY_UNAVAILABLE", "本机游客记录已失效，无法恢复原账号")
        val account = auth.accounts.getValue(auth.guestRecoveries.getValue(recovery))
        call.ok(obj("session" to auth.issueSession(account), "recoveryToken" to recovery, "recoveryExpiresAt" to isoNow(30L * 86400)))
    }
    get("/api/me") { call.requireUser(auth)?.let { call.ok(it.toJson(auth)) } }
    put("/api/me") {
        val user = call.requireUser(auth) ?: return@put
        val body = call.jsonBody()
        val username = body.text("username")
        if (username != null && auth.accounts.values.any { it.id != user.id && it.username.equals(username, true) }) {
            return@put call.fail(HttpStatusCode.Conflict, "USERNAME_TAKEN", "该 Wovoon 号已被占用")
        }
        username?.let { user.username = it }
        body.text("displayName")?.let { user.displayName = it }
        // A field sent as null clears it; a field not sent stays as it is.
        if ("bio" in body) user.bio = body.text("bio").orEmpty()
        if ("avatarUrl" in body) user.avatarUrl = body.text("avatarUrl").orEmpty()
        if ("bannerUrl" in body) user.bannerUrl = body.text("bannerUrl").orEmpty()
        call.ok(user.toJson(auth))
    }
    put("/api/me/preferences") {
        val user = call.requireUser(auth) ?: return@put
        val body = call.jsonBody()
        body.flag("recommendationOptOut")?.let { user.recommendationOptOut = it }
        body.text("directMessagePolicy")?.let { user.directMessagePolicy = it }
        call.ok(user.toJson(auth))
    }
    put("/api/me/password/initial") {
        val user = call.requireUser(auth) ?: return@put
        user.password = call.jsonBody().text("newPassword")
        call.ok(obj("hasPassword" to true))
    }
    get("/api/auth/sessions") {
        val user = call.requireUser(auth) ?: return@get
        val current = auth.sessionOf(call.request.header("Authorization")?.removePrefix("Bearer "))
        call.ok(json(auth.sessions.values.filter { it.userId == user.id }.map { mapOf("id" to it.id, "userAgent" to it.userAgent, "current" to (it === current)) }))
    }
    get("/api/public/users/{id}") {
        val user = auth.accounts[call.parameters["id"]] ?: return@get call.notFound()
        call.ok(json((user.toJson(auth) as Map<*, *>) + mapOf("workCount" to auth.workCount(user.id), "postCount" to auth.postCount(user.id))))
    }
    get("/api/social/following") { call.requireUser(auth)?.let { call.ok(json(it.following.toList())) } }
    get("/api/social/users/{id}/relationship") {
        val user = call.requireUser(auth) ?: return@get
        val other = auth.accounts[call.parameters["id"]] ?: return@get call.notFound()
        call.ok(obj("profile" to other.toJson(auth), "followingByMe" to (other.id in user.following), "followsMe" to (user.id in other.following)))
    }
    post("/api/apps/authors/{id}/follow") {
        val user = call.requireUser(auth) ?: return@post
        val target = call.parameters["id"].orEmpty()
        val active = call.jsonBody().flag("active") ?: true
        if (active) user.following += target else user.following -= target
        call.ok(obj("active" to active, "count" to auth.followers(target)))
    }
    delete("/api/auth/sessions/{id}") {
        val user = call.requireUser(auth) ?: return@delete
        val session = auth.sessions[call.parameters["id"]]?.takeIf { it.userId == user.id } ?: return@delete call.notFound()
        auth.revoke(session.refresh)
        call.ok()
    }
}
