/*
 * Turns app actions into gateway HTTP calls, checks each JSON envelope with requireSuccess and
 * parses the data into app models. Signed-in calls go through accountRequest: it records the
 * authStore account version, sends with the current credential, refreshes once under refreshMutex
 * after a 401, and fails with AUTH_SESSION_EXPIRED if the account changes while the call runs.
 * Writes also pass stateSync.write and resolveGuestGate. Runtime and statistics calls use
 * runtimeSessionPost, which also serves anonymous users. The top-level helpers parse creator
 * payloads, format amounts and retry media requests.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.http.Url
import io.ktor.http.encodeURLParameter
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The shared state is the authStore account version, the refresh mutex, the follow mutex and a
 * five-minute category cache. Callers see failures as exceptions: RuntimeException or
 * IllegalStateException with a user-facing message, or ComplianceFailure("AUTH_SESSION_EXPIRED")
 * when the signed-in account changed during a call.
 */
class PlatformApi(
    val config: PlatformConfig,
    @JvmField internal val gw: GatewayClient,
    private val authStore: AuthStore
) : ComplianceApi {
    /**
     * Plain alias of gw, so calls made through gateway and through gw use the same client.
     */
    private val gateway: GatewayClient get() = gw
    /**
     * Serialises every session refresh. accountRequest, runtimeCredential and refreshSession all
     * take it, so only one refresh request runs at a time. A coroutine that waited can then see
     * that another one has already replaced the credential.
     */
    private val refreshMutex = Mutex()

    /**
     * The lambdas read authStore each time they run, so a captured journey reflects the account
     * version and pending-login state at capture time, not at construction. issueRunSession
     * captures it to add journey headers.
     */
    internal val journeyContext = ActivityJourneyContext(
        accountVersion = { authStore.getAccountVersion() },
        pendingLogin = { authStore.isLoginPending }
    )

    @Volatile
    private var storeCategoriesCache: List<Category>? = null

    private var storeCategoriesLoadedAt: TimeMark? = null

    private val storeCategoriesMutex = Mutex()

    /**
     * Serialises follow and unfollow. The read of the current relationship and the later write
     * then cannot interleave with another follow change.
     */
    private val followMutationMutex = Mutex()

    /**
     * The mapper gets function references instead of this object. Its categories lambda returns
     * whatever the cache holds when a listing is parsed, which is an empty list until
     * loadStoreCategories has succeeded once.
     */
    private val listingWireMapper = ListingWireMapper(
        absoluteUrl = ::absUrl,
        downloadUrl = ::publicWorkDownloadUrl,
        displayTime = { it.displayTime() },
        categories = { storeCategoriesCache.orEmpty() },
    )

    /**
     * Current access credential from authStore, or null when nobody is signed in. Several methods
     * use the null check to choose between authGet and the plain gw.get.
     */
    internal fun cred(): String? = authStore.credential()


    /**
     * Goes through runtimeSessionPost, so it works without a session and, when signed in, gets a
     * credential refresh and one retry. The parser receives the requested appId and orderId
     * alongside the data.
     */
    override suspend fun runtimePurchase(appId: String, sessionId: String, orderId: String): RuntimePurchaseCheckout {
        val response = runtimeSessionPost("/api/cloud/runtime/commerce/checkout-view", JsonValue.obj(mapOf("appId" to JsonValue.str(appId), "sessionId" to JsonValue.str(sessionId), "orderId" to JsonValue.str(orderId))))
        requireSuccess(response, "暂时无法读取支付订单")
        return runtimePurchaseCheckout(response.data, appId, orderId)
    }

    /**
     * The account is compared with the push session twice: before the body is built, and again
     * inside the send lambda. accountRequest may call that lambda a second time after a refresh,
     * so the second check also guards the retried PUT.
     */
    internal suspend fun bindPushDevice(account: PushAccount, installationId: String, regId: String, provider: String = "VIVO") {
        if (!samePushSession(authStore.getPushSession().value, account)) throw IllegalStateException("登录账号已变化")
        val body = JsonValue.obj(mapOf("installationId" to JsonValue.str(installationId), "provider" to JsonValue.str(provider), "announcementsEnabled" to JsonValue.bool(true), "regId" to JsonValue.str(regId)))
        val response = accountRequest { credential ->
            if (!samePushSession(authStore.getPushSession().value, account)) throw IllegalStateException("登录账号已变化")
            gw.put("/api/me/push/devices", body, gw.auth(credential))
        }
        requireSuccess(response, "推送绑定失败")
    }

    internal suspend fun unbindPushDevice(account: PushAccount, installationId: String) {
        // Uses the credential stored in the given PushAccount, not the current one, so it does not
        // depend on who is signed in now. There is no refresh or retry because accountRequest is
        // not used.
        val unbound = gw.delete("/api/me/push/devices/${installationId.encodeURLParameter()}", gw.auth(account.credential))
        // 401 and 403 are not treated as failures here.
        if (unbound.status != 401 && unbound.status != 403) requireSuccess(unbound, "推送解绑失败")
    }

    suspend fun reportForeground(visitor: String, session: String, type: String, page: String) {
        // Skipped while a login is pending. Nothing is returned, and the gateway response is
        // ignored.
        if (authStore.isLoginPending) return
        // The event id is random for each call. The client version is cut to 32 characters. The
        // auth header is built from cred(), which may be null for anonymous visitors.
        gw.post("/api/public/activity", JsonValue.obj(mapOf("visitorId" to JsonValue.str(visitor), "sessionId" to JsonValue.str(session), "eventId" to JsonValue.str(activityRandomId()), "type" to JsonValue.str(type), "page" to JsonValue.str(page), "platform" to JsonValue.str(activityClientPlatform()), "version" to JsonValue.str(activityClientVersion().take(32)))), gw.auth(cred()))
    }

    /**
     * Fire-and-forget journey event. It is dropped during a pending login, and also when the
     * caller pinned an account version that is no longer current.
     */
    suspend fun reportJourney(visitor: String, session: String, type: String, page: String, stage: String, sequence: Long, endedAt: Long?, workId: String? = null, detailVersion: Int? = null, expectedAccountVersion: Long? = null) {
        if (authStore.isLoginPending) return
        // Example: an event captured with expectedAccountVersion 3 after the store moved to 4
        // returns here without a request. With null, the check is skipped.
        if (expectedAccountVersion != null && expectedAccountVersion != authStore.getAccountVersion()) return
        // Both sequence and endedAt are sent as integral numbers. A null endedAt becomes JSON
        // null, so the key is still present.
        val fields = mutableMapOf<String, JsonValue>("visitorId" to JsonValue.str(visitor), "sessionId" to JsonValue.str(session), "eventId" to JsonValue.str(activityRandomId()), "type" to JsonValue.str(type), "page" to JsonValue.str(page), "stage" to JsonValue.str(stage), "sequence" to JsonValue.Num(sequence, true), "endedAt" to (endedAt?.let { JsonValue.Num(it, true) } ?: JsonValue.Null), "platform" to JsonValue.str(activityClientPlatform()), "version" to JsonValue.str(activityClientVersion().take(32)))
        // detailVersion and workId are added only together. workId becomes JSON null when
        // journeyWorkId yields null for the given id.
        if (detailVersion != null) { fields["detailVersion"] = JsonValue.Num(detailVersion.toLong(), true); fields["workId"] = journeyWorkId(workId)?.let(JsonValue::str) ?: JsonValue.Null }
        gw.post("/api/public/activity", JsonValue.obj(fields), gw.auth(cred()))
    }

    suspend fun reportAppOpen(visitor: String, event: String, page: String): Boolean {
        if (authStore.isLoginPending) return false
        // The event id doubles as sessionId and eventId. The result is true only if the HTTP
        // status is ok, the envelope success is true and data.accepted is true. A missing flag
        // counts as not accepted.
        val res = gw.post("/api/public/activity", JsonValue.obj(mapOf("visitorId" to JsonValue.str(visitor), "sessionId" to JsonValue.str(event), "eventId" to JsonValue.str(event), "type" to JsonValue.str("APP_OPEN"), "surface" to JsonValue.str("APP"), "page" to JsonValue.str(page), "platform" to JsonValue.str(activityClientPlatform()), "version" to JsonValue.str(activityClientVersion().take(32)))), gw.auth(cred())); return res.ok && res.body["success"]?.boolValue == true && res.data["accepted"]?.boolValue == true
    }

    // Feedback submission, the web-login QR flow (scan, confirm, cancel), response validation
    // and session refresh.
    suspend fun submitFeedback(
        description: String,
        phone: String,
        qq: String,
        images: List<FeedbackImage>,
    ): String {
        // Requires a signed-in account, and at most five images. The text fields are trimmed
        // before they are sent as form fields, together with the images.
        check(authStore.isLoggedIn()) { "请先登录后提交反馈" }
        require(images.size <= 5) { "最多上传 5 张图片，请先移除不需要的图片" }
        val response = accountRequest { token ->
            gw.postForm(
                "/api/public/feedback",
                mapOf(
                    "description" to description.trim(),
                    "phone" to phone.trim(),
                    "qq" to qq.trim(),
                    "clientSource" to "MOBILE_APP",
                    "pagePath" to "/app/contact-feedback",
                ),
                gw.auth(token),
                images,
            )
        }
        // A missing or blank receipt id is treated as failure even when the envelope reported
        // success.
        val id = requireSuccess(response, "反馈提交失败，请稍后重试").data["id"]?.stringValue.orEmpty()
        check(id.isNotBlank()) { "暂未收到反馈回执，请稍后确认" }
        return id
    }

    suspend fun scanWebLogin(
        ticket: QrWebLoginTicket,
    ): QrWebLoginApproval {
        // The account version is read before the scan request and stored in the approval.
        // confirmWebLogin can then refuse to confirm for a different account.
        check(authStore.isLoggedIn()) { "请先登录 wovoon App" }
        val accountVersion = authStore.accountVersion
        val response = authPost(
            "/api/mobile/auth/qr/sessions/${ticket.id}/scan",
            JsonValue.obj(mapOf("scanToken" to JsonValue.str(ticket.scanToken))),
        )
        val data = requireSuccess(response, "无法核对登录设备").data
        // The signed-in account changed while the request was in flight.
        if (authStore.accountVersion != accountVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        val status = data["status"]?.stringValue.orEmpty()
        check(status == "SCANNED" || status == "CONFIRMED") { "二维码已失效，请刷新网页后重新扫描" }
        // The expiry must parse; confirmWebLogin later compares it with the local clock.
        val expiresAtMillis = parseComplianceInstant(data["expiresAt"]?.stringValue.orEmpty())
            ?: throw IllegalStateException("二维码有效期无效，请刷新网页后重新扫描")
        return QrWebLoginApproval(
            ticket = ticket,
            accountVersion = accountVersion,
            status = status,
            browserName = data["browserName"]?.stringValue.orEmpty().take(80).ifBlank { "未知浏览器" },
            operatingSystem = data["operatingSystem"]?.stringValue.orEmpty().take(80).ifBlank { "未知系统" },
            networkHint = data["networkHint"]?.stringValue.orEmpty().take(80).ifBlank { "未知网络" },
            expiresAtMillis = expiresAtMillis,
        )
    }

    suspend fun confirmWebLogin(
        approval: QrWebLoginApproval,
    ) {
        // Two preconditions checked locally before any request: the same signed-in account version
        // as at scan time, and the local clock still before the server expiry.
        check(authStore.isLoggedIn() && authStore.accountVersion == approval.accountVersion) { "登录账号已变化，请重新扫描" }
        check(nowEpochMillis() < approval.expiresAtMillis) { "二维码已过期，请刷新网页后重新扫描" }
        val response = authPost(
            "/api/mobile/auth/qr/sessions/${approval.ticket.id}/confirm",
            JsonValue.obj(mapOf("scanToken" to JsonValue.str(approval.ticket.scanToken))),
        )
        // Success needs the server to report CONFIRMED. Any other status, even inside a successful
        // envelope, raises the pending-confirmation error.
        check(
            requireSuccess(response, "确认结果暂未收到，请查看网页或重试").data["status"]?.stringValue == "CONFIRMED",
        ) { "确认结果暂未收到，请查看网页登录状态" }
    }

    suspend fun cancelWebLogin(
        ticket: QrWebLoginTicket,
        accountVersion: Long?,
    ) {
        // A null accountVersion skips the account-match part, so a ticket that was never scanned
        // can still be cancelled by any signed-in account.
        check(authStore.isLoggedIn() && (accountVersion == null || authStore.accountVersion == accountVersion)) { "登录账号已变化，请重新扫描" }
        val response = authPost(
            "/api/mobile/auth/qr/sessions/${ticket.id}/cancel",
            JsonValue.obj(mapOf("scanToken" to JsonValue.str(ticket.scanToken))),
        )
        // Only an explicit canceled == true counts. A missing flag fails the same way as false.
        val accepted = requireSuccess(response, "取消结果尚未确认").data["canceled"]?.boolValue
        check(accepted == true) { "取消结果尚未确认" }
    }

    private fun GwResponse.requireSuccess(fallback: String): GwResponse = requireSuccess(this, fallback)

    /**
     * Shared envelope check. It passes when the HTTP status is ok, success is not explicitly false
     * (a missing flag passes), and code is null or "0". Example: 200 with code "0" and no success
     * flag passes; 200 with success false throws.
     */
    internal fun requireSuccess(response: GwResponse, fallback: String): GwResponse {
        val business = response.code
        if (response.ok && response.body["success"]?.boolValue != false && (business == null || business == "0")) {
            return response
        }
        // A suspension is reported as AccountSuspendedFailure whatever the HTTP status. It is
        // checked before the 404 rule, so a suspended account answering 404 still yields the
        // suspension.
        if (business == "ACCOUNT_SUSPENDED") {
            throw AccountSuspendedFailure(accountRestriction(response))
        }
        if (response.status == 404) throw RuntimeException("后端接口暂未开通，请稍后再试")
        // Error text comes from message, then detail, then error, then title, then the caller's
        // fallback.
        val msg = response.body["message"]?.stringValue
            ?: response.body["detail"]?.stringValue
            ?: response.body["error"]?.stringValue
            ?: response.body["title"]?.stringValue
            ?: fallback
        throw RuntimeException(msg)
    }

    /**
     * Takes refreshMutex; use refreshSessionLocked directly when the lock is already held.
     */
    private suspend fun refreshSession(): Boolean {
        return refreshMutex.withLock { refreshSessionLocked() }
    }

    /**
     * Order of decisions: no login gives false; an unexpired access token gives true with no
     * network call; no refresh token logs out and gives false. Otherwise one refresh is tried.
     */
    suspend fun restoreSession(): Boolean {
        if (!authStore.isLoggedIn()) return false
        if (!authStore.accessExpired()) return true
        if (authStore.refreshToken() == null) {
            authStore.logout()
            return false
        }
        // If the refresh throws, the answer is whether the store still holds a login. A failed
        // request therefore keeps the local session, while a 401 inside refreshSessionLocked has
        // already logged out.
        return runCatching { refreshSession() }.getOrElse { authStore.isLoggedIn() }
    }

    fun clearLocalSession(): PlatformAuthInfo? {
        // The auth object is read before logout, so the caller can still revoke its refresh token
        // on the server.
        val current = authStore.currentAuth()
        authStore.logout()
        return current
    }

    suspend fun revokeSession(session: PlatformAuthInfo?) {
        // Nothing to revoke without a session.
        session ?: return
        val refreshToken = session.refreshToken.takeIf { it.isNotBlank() }
        // Best effort: runCatching drops any failure. The request carries no auth header, only the
        // refresh token, and the body is empty when that token is blank.
        runCatching {
            gw.post(
                "/api/mobile/auth/logout",
                JsonValue.obj(if (refreshToken == null) emptyMap() else mapOf("refreshToken" to JsonValue.str(refreshToken))),
            )
        }
    }

    suspend fun logout() {
        // Local state is cleared first, so the device is signed out even when the server
        // revocation fails or cannot be reached.
        revokeSession(clearLocalSession())
    }

    private suspend fun runtimeSessionPost(
        path: String,
        body: JsonValue,
        statisticsHeaders: Map<String, String> = emptyMap(),
    ): GwResponse {
        // The account version and session identity are recorded before any I/O; both are used to
        // detect an account switch during the call.
        val startVersion = authStore.accountVersion
        val observedSession = authStore.accountSession.value
        if (observedSession == null) {
            // Anonymous path: posts with only the statistics headers. If a login happens
            // meanwhile, the result is discarded with AUTH_SESSION_EXPIRED.
            val anonymousResponse = gw.post(path, body, statisticsHeaders)
            if (authStore.accountVersion != startVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
            return anonymousResponse
        }
        // runtimeCredential checks that the session is unchanged and refreshes an expired token
        // before the first send.
        var refreshedCredential = runtimeCredential(observedSession)

        var response = gw.post(path, body, gw.auth(refreshedCredential) + statisticsHeaders)
        // A PLAY_SESSION_INVALID answer counts as repairable only if the token has expired since,
        // or the stored credential no longer equals the one just used. In either case a second
        // send with a fresh credential can succeed.
        val repaired = response.code == "PLAY_SESSION_INVALID" && (authStore.accessExpired() || cred() != refreshedCredential)
        // Retry once with a fresh credential; only a 401 marks the used credential as rejected.
        if (response.status == 401 || repaired) {
            // Only a 401 passes the used credential as rejected. That forces a refresh even if the
            // token has not expired locally. For the repaired case, runtimeCredential just picks
            // up the current or refreshed credential.
            refreshedCredential = runtimeCredential(observedSession, if (response.status == 401) refreshedCredential else null)
            response = gw.post(path, body, gw.auth(refreshedCredential) + statisticsHeaders)
        }
        if (authStore.accountVersion != startVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        // Logs out only when the credential that got the final 401 is still the stored one. A
        // session refreshed or replaced by another coroutine is left alone.
        if (response.status == 401 && cred() == refreshedCredential) authStore.logout()
        return response
    }

    /**
     * Runs under refreshMutex. It returns a usable access credential for exactly the given
     * session, refreshing when needed. Any mismatch or failed refresh becomes
     * AUTH_SESSION_EXPIRED.
     */
    private suspend fun runtimeCredential(
        session: AccountSessionIdentity,
        rejectedCredential: String? = null,
    ): String = refreshMutex.withLock {
        val current = authStore.currentAuth()
        if (current == null || authStore.accountSession.value != session) {
            throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        }
        // && binds tighter than ||. A refresh happens when the token is expired, or when a
        // rejected credential was given and equals the stored one.
        if (authStore.accessExpired() || rejectedCredential != null && current.clientCredential == rejectedCredential) {
            if (!refreshSessionLocked()) {
                authStore.logout()
                throw ComplianceFailure("AUTH_SESSION_EXPIRED")
            }
        }
        val refreshed = authStore.currentAuth()
        // Rechecked after the possible refresh: the saved session must still be the same identity
        // and must not be expired.
        if (refreshed == null || authStore.accountSession.value != session || authStore.accessExpired()) {
            throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        }
        refreshed.clientCredential
    }

    /**
     * The caller must hold refreshMutex. It returns false when there is no refresh token or the
     * server answers 401, and true after a matching session has been saved.
     */
    private suspend fun refreshSessionLocked(): Boolean {
        val observedAuth = authStore.currentAuth()
        val refreshToken = authStore.refreshToken() ?: return false
        val response = gw.post("/api/mobile/auth/session", JsonValue.obj(mapOf("refreshToken" to JsonValue.str(refreshToken))))
        // Reference comparison: any save or logout during the request replaces the auth object.
        // The result then belongs to a different state and is thrown away.
        if (authStore.currentAuth() !== observedAuth) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        if (!response.ok) {
            if (response.status == 401) {
                authStore.logout()
                return false
            }
            // For any non-ok status other than 401 this always throws, because requireSuccess
            // returns only for ok responses.
            requireSuccess(response, "登录状态暂时无法刷新，请稍后重试")
        }
        requireSuccess(response, "登录状态暂时无法刷新，请稍后重试")
        // The old refresh token is passed as the fallback, so a server that does not rotate
        // refresh tokens keeps the existing one.
        val refreshed = parseLogin(response, refreshToken)
        // A refresh that comes back for another user id is rejected instead of silently switching
        // accounts.
        if (refreshed.userId != observedAuth?.userId) error("登录状态刷新返回的账号不一致，请重新登录")
        authStore.save(refreshed)
        return true
    }

    /** 書き込み系リクエストを通す同期バリア。 */
    internal val stateSync = StateSyncBarrier()

    /**
     * アカウント資格情報で [send] を実行する。401 なら mutex で直列化して refresh し、
     * 資格情報が得られれば 1 回だけ再送する。再送も 401 で資格情報が変わっていなければログアウトする。
     * 送信中にアカウントが切り替わった場合は AUTH_SESSION_EXPIRED。
     */
    suspend fun accountRequest(send: suspend (cred: String) -> GwResponse): GwResponse {
        // The account version and session are captured before sending; a change during either send
        // aborts with AUTH_SESSION_EXPIRED.
        val immediateVersion = authStore.accountVersion
        val usedAuth = authStore.accountSession.value
        // With no credential, an empty string is sent and the lambda still runs.
        var credential = cred().orEmpty()
        val first = send(credential)
        if (authStore.accountVersion != immediateVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        // A request that started without a session is never refreshed or retried, even on 401.
        if (first.status != 401 || usedAuth == null) return first
        val refreshed = refreshMutex.withLock {
            if (authStore.accountVersion != immediateVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
            // Inside the lock: if another coroutine already put a different, unexpired credential
            // in the store, it is reused without a network call. Otherwise one refresh is tried.
            // null means the first response is returned as is.
            when {
                cred() != credential && !authStore.accessExpired() -> cred()
                refreshSessionLocked() -> cred()
                else -> null
            }
        }
        var retry = first
        if (refreshed != null) {
            credential = refreshed
            retry = send(credential)
        }
        if (authStore.accountVersion != immediateVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        // Logs out only if the retried 401 used the credential that is still stored. When no
        // refresh was possible, credential is the original one, and a still-stored rejected token
        // causes logout.
        if (retry.status == 401 && cred() == credential) authStore.logout()
        return retry
    }

    /**
     * Every authenticated GET gets the single-refresh retry of accountRequest, but neither the
     * write barrier nor the guest gate.
     */
    suspend fun authGet(path: String): GwResponse = accountRequest { gw.get(path, gw.auth(it)) }

    /** best-effort な行動記録。失敗は無視する。 */
    @Suppress("TooGenericExceptionCaught")
    internal suspend fun postClientEvent(type: String, entry: String?) {
        try {
            accountRequest {
                gw.post(
                    "/api/mobile/me/analytics-events",
                    JsonValue.obj(mapOf("type" to JsonValue.str(type), "entry" to JsonValue.str(entry.orEmpty()))),
                    gw.auth(it),
                )
            }
        } catch (_: Exception) {
            // best-effort: 送信失敗は無視する
        }
    }

    /**
     * guest → 昇格ゲート。server が GUEST_PLAY_ONLY で却下したら guest 昇格を要求し、
     * 同じ user が非guest になるまで 400ms 間隔で最長 120s poll して intent_resumed を記録し、
     * 1 回だけ [retry] を呼ぶ。再試行済・user 変化・昇格要求の取消・deadline 超過は元の応答をそのまま返す。
     */
    @JvmName("resolveGuestGateOf") private suspend fun GwResponse.resolveGuestGate(retried: Boolean, retry: suspend () -> GwResponse) = resolveGuestGate(this, retried, retry)

    /**
     * Guest gate. A GUEST_PLAY_ONLY answer on a first attempt asks authStore for a guest upgrade,
     * waits for it, and retries once. Example: an upgrade finishing after about 3 seconds gets
     * about seven polls of 400 ms before the retry.
     */
    private suspend fun resolveGuestGate(
        response: GwResponse,
        retried: Boolean,
        retry: suspend () -> GwResponse,
    ): GwResponse {
        if (response.code != "GUEST_PLAY_ONLY" || retried) return response
        // The upgrade request comes first, then the user id is read, so a promotion that changes
        // the user id is treated as a different account.
        authStore.requestGuestUpgrade()
        val promotingUser = authStore.currentAuth()?.userId
        val deadline = TimeSource.Monotonic.markNow()
        if (deadline.elapsedNow().inWholeMilliseconds >= 120_000L) return response
        delay(400)
        // The loop ends in four ways: no auth, or another user, returns the original response; a
        // non-guest account breaks to the retry; a withdrawn upgrade request, or more than 120 s
        // elapsed, returns the original response.
        while (true) {
            val auth = authStore.currentAuth() ?: return response
            if (auth.userId != promotingUser) return response
            if (!authStore.isGuest()) break
            if (!authStore.guestUpgradeRequested.value || deadline.elapsedNow().inWholeMilliseconds >= 120_000L) return response
            delay(400)
        }
        postClientEvent("intent_resumed", "server-gate")
        // The retry lambdas pass retried = true, so a second GUEST_PLAY_ONLY is returned to the
        // caller instead of looping.
        return retry()
    }

    suspend fun authPost(
        path: String,
        body: JsonValue,
        extra: Map<String, String> = emptyMap(),
        retried: Boolean = false,
    ): GwResponse {
        // Only the first send and its possible credential retry run inside the barrier. The
        // guest-gate wait runs outside it, and the nested authPost enters the barrier again.
        val response = stateSync.write {
            accountRequest { gw.post(path, body, gw.auth(it) + extra) }
        }
        return resolveGuestGate(response, retried) { authPost(path, body, extra, true) }
    }

    internal suspend fun authPut(
        path: String, body: JsonValue,
        extra: Map<String, String> = emptyMap(), retried: Boolean = false
    ): GwResponse = stateSync.write {
        // Same shape as authPost: barrier around accountRequest, then at most one guest-gate retry
        // with retried = true.
        accountRequest { token -> gw.put(path, body, gw.auth(token) + extra) }
    }.resolveGuestGate(retried) { authPut(path, body, extra, true) }

    /** Like [authPut] but sends a raw body with a custom content type, without the state-sync barrier. */
    internal suspend fun authPutBytes(
        path: String, bytes: ByteArray, contentType: String,
        extra: Map<String, String> = emptyMap(), retried: Boolean = false
    ): GwResponse {
        // Raw byte upload: the credential refresh and guest gate apply, but stateSync is not
        // entered.
        return accountRequest { token ->
            gw.putBytes(path, bytes, contentType, gw.auth(token) + extra)
        }.resolveGuestGate(retried) { authPutBytes(path, bytes, contentType, extra, true) }
    }

    /**
     * Deletes get the barrier, the credential retry and the guest gate, like authPost.
     */
    internal suspend fun authDelete(path: String, retried: Boolean = false): GwResponse = stateSync.write {
        accountRequest { token -> gw.delete(path, gw.auth(token)) }
    }.resolveGuestGate(retried) { authDelete(path, true) }

    // 设备码登录不受支持：deviceStart 返回空结果，devicePoll 始终返回 unsupported 错误。
    suspend fun deviceStart(): DeviceStartResult =
        DeviceStartResult(
            deviceCode = "", userCode = "", verificationUri = "",
            intervalSeconds = 5
        )

    suspend fun devicePoll(deviceCode: String): DevicePollOutcome =
        DevicePollOutcome.Error("WOVAN_DEVICE_LOGIN_UNSUPPORTED")

    /** 登录页图形验证码。GET /api/auth/captcha（短信登录带 scene=SMS_LOGIN），
     *  返回 challengeId 与 imageDataUrl。 */
    suspend fun loginCaptcha(forSms: Boolean = false): Pair<String, String> {
        // The SMS-login captcha uses a separate scene parameter, and its answer rules are checked
        // below.
        val path = if (forSms) "/api/auth/captcha?scene=SMS_LOGIN" else "/api/auth/captcha"
        val data = requireSuccess(gw.get(path), "图形验证码加载失败").data
        val challengeId = text(data, "challengeId")
        val image = text(data, "imageDataUrl")
        // The image must be a data URL, so the UI can display it without another request.
        if (challengeId.isBlank() || !image.startsWith("data:image/")) {
            throw RuntimeException("图形验证码返回异常")
        }
        // 短信登录场景要求服务端返回 6 位图形码（answerLength == 6）。
        if (forSms) {
            // A missing answerLength is rejected like a wrong one, so an older server without the
            // field cannot serve SMS login.
            val answerLength = data.get("answerLength")
            if (answerLength == null || answerLength.intValue != 6L) {
                throw RuntimeException("线上验证服务尚未支持六位图形码，请等待服务更新后重试")
            }
        }
        return challengeId to image
    }

    suspend fun sendPhoneCode(
        phone: String,
        challengeId: String,
        challengeAnswer: String,
    ): String {
        // The captcha answer must be exactly six ASCII digits and the challenge id non-blank
        // before any request is made.
        require(challengeAnswer.matches(Regex("[0-9]{6}")) && challengeId.isNotBlank()) {
            "请输入 6 位图形验证码"
        }
        // Unauthenticated request; the phone number is sent as given, without trimming.
        return gw.post(
            "/api/mobile/auth/sms/send",
            JsonValue.obj(
                mapOf(
                    "phone" to JsonValue.str(phone),
                    "challengeId" to JsonValue.str(challengeId),
                    "challengeAnswer" to JsonValue.str(challengeAnswer),
                ),
            ),
        ).let { response ->
            if (response.status == 400) throw SmsDispatchRejected(
                errorMessage(response, "图形验证码校验失败，请重试"),
            )
            val data = requireSuccess(response, "验证码发送失败").data
            // A success without a requestId is treated as not sent.
            if (data["requestId"]?.stringValue.orEmpty().isBlank()) {
                throw RuntimeException("验证码发送异常，请稍后重试")
            }
            // The result is the developmentCode field's text, returned to the caller as is.
            data.text("developmentCode")
        }
    }

    suspend fun completePhoneChallenge(
        phone: String,
        challengeId: String,
        challengeAnswer: String,
        rememberDevice: Boolean,
    ): PhoneChallengeResult {
        // Same six-digit captcha rule as sendPhoneCode, checked before any request.
        require(challengeId.isNotBlank() && challengeAnswer.matches(Regex("[0-9]{6}"))) {
            "请输入 6 位图形验证码"
        }
        // The stored remembered-login token is sent only when the user asked to be remembered.
        // Otherwise an empty string is sent.
        val loginToken = if (rememberDevice) authStore.rememberedLoginToken().orEmpty() else ""
        return gw.post(
            "/api/mobile/auth/phone/verify",
            JsonValue.obj(
                mapOf(
                    "phone" to JsonValue.str(phone),
                    "challengeId" to JsonValue.str(challengeId),
                    "challengeAnswer" to JsonValue.str(challengeAnswer),
                    "rememberDevice" to JsonValue.bool(rememberDevice),
                    "rememberedLoginToken" to JsonValue.str(loginToken),
                ),
            ),
        ).let { response ->
            if (response.status == 400) {
                throw SmsDispatchRejected(errorMessage(response, "图形验证码不正确"))
            }
            val verified = requireSuccess(response, "验证失败")
            val data = verified.data
            // remembered == true means the server skipped the SMS and returned a session. The
            // session object is wrapped as {"data": session} so parseLogin can read it like a
            // normal envelope.
            if (data["remembered"]?.boolValue == true) {
                // A remembered login is refused when the caller did not ask to remember the
                // device.
                check(rememberDevice) { "登录结果与免短信选择不一致" }
                return PhoneChallengeResult(
                    parseLogin(
                        GwResponse(
                            verified.status,
                            JsonValue.obj(
                                mapOf("data" to (data["session"] ?: throw IllegalStateException("登录结果缺失"))),
                            ),
                        ),
                    ),
                )
            }
            // remembered == false with a requestId means an SMS was dispatched. No session comes
            // back, only the developmentCode text.
            if (data["remembered"]?.boolValue == false && data.text("requestId").isNotBlank()) {
                return PhoneChallengeResult(null, data.text("developmentCode"))
            }
            // Any other combination, such as a missing remembered flag or a missing requestId, is
            // treated as an unknown outcome.
            throw IllegalStateException("验证结果无法确认，请重试")
        }
    }

    suspend fun loginByPassword(
        phone: String,
        password: String,
        challengeId: String,
        challengeAnswer: String,
    ): PlatformAuthInfo {
        val response = gw.post(
            "/api/mobile/auth/password/login",
            JsonValue.obj(
                mapOf(
                    "account" to JsonValue.str(phone),
                    "password" to JsonValue.str(password),
                    "challengeId" to JsonValue.str(challengeId),
                    "challengeAnswer" to JsonValue.str(challengeAnswer),
                ),
            ),
        )
        // parseLogin gets no fallback refresh token here, so the response must contain a refresh
        // token or parsing fails.
        return parseLogin(requireSuccess(response, "登录失败"))
    }

    suspend fun verifyPhoneLogin(
        phone: String,
        code: String,
        rememberDevice: Boolean = true,
    ): PlatformAuthInfo {
        // The remembered token is sent only when rememberDevice is true, mirroring
        // completePhoneChallenge.
        val loginToken = if (rememberDevice) authStore.rememberedLoginToken().orEmpty() else ""
        val response = gw.post(
            "/api/mobile/auth/sms/verify",
            JsonValue.obj(
                mapOf(
                    "phone" to JsonValue.str(phone),
                    "code" to JsonValue.str(code),
                    "rememberedLoginToken" to JsonValue.str(loginToken),
                    "rememberDevice" to JsonValue.bool(rememberDevice),
                ),
            ),
        )
        val auth = parseLogin(requireSuccess(response, "登录失败"))
        // Without device remembering, the remembered-login credentials are discarded.
        return if (rememberDevice) auth else auth.copy(
            rememberedLoginToken = null,
            rememberedLoginExpiresAtMillis = 0L,
        )
    }

    suspend fun submitAccountAppeal(restriction: AccountRestriction, content: String) {
        val normalized = content.trim()
        // The content is trimmed before the length check. Example: a text of 2,005 characters with
        // 10 surrounding spaces passes as 1,995 characters.
        require(normalized.isNotEmpty() && normalized.length <= 2000) { "请填写1至2000字的申诉说明" }
        val appealToken = restriction.appealToken
        // The appeal needs both the appeal token and the suspension id taken from the earlier
        // AccountSuspendedFailure.
        require(!appealToken.isNullOrBlank() && restriction.suspensionId.isNotBlank()) {
            "请重新验证被封禁账号的登录身份"
        }
        val response = gw.post(
            "/api/auth/account-appeals",
            JsonValue.obj(
                mapOf("token" to JsonValue.str(restriction.appealToken), "content" to JsonValue.str(normalized)),
            ),
        )
        val data = requireSuccess(response, "申诉结果暂未确认，请重试核对").data
        // The receipt must echo the suspension id as its id and report PENDING. Anything else is
        // treated as a mismatch even though the envelope succeeded.
        if (data["id"]?.stringValue != restriction.suspensionId || data["status"]?.stringValue != "PENDING") {
            throw IllegalStateException("申诉回执不匹配，请重新验证身份后核对")
        }
    }

    /**
     * Builds the stored session from an envelope's data. existingRefresh is used only when the
     * response has no non-blank refresh token.
     */
    private fun parseLogin(response: GwResponse, existingRefresh: String = ""): PlatformAuthInfo {
        val data = response.data
        // accessToken is preferred; the token key is the alternative name.
        val accessToken = data["accessToken"]?.stringValue ?: data["token"]?.stringValue
            ?: throw RuntimeException("登录失败，请稍后重试")
        val refreshToken = data["refreshToken"]?.stringValue?.takeIf { it.isNotBlank() }
            ?: existingRefresh
        // The user id may arrive as a string or as an integer; the integer is turned into its
        // decimal text.
        val userId = data["userId"]?.stringValue
            ?: data["userId"]?.intValue?.toString()
            ?: ""
        check(accessToken.isNotBlank() && refreshToken.isNotBlank() && userId.isNotBlank()) {
            "登录信息不完整，请重试"
        }
        // A missing expiresIn means 900 seconds. Values outside 1..86,400 seconds are rejected.
        val expiresIn = data["expiresIn"]?.intValue ?: 900L
        check(expiresIn in 1..86_400) { "登录有效期异常，请重试" }
        val now = nowEpochMillis()
        // Example: expiresIn 3,600 at now = T gives expiresAtEpochMillis T + 3,600,000. A missing
        // or unparseable remembered-login expiry is stored as 0.
        return PlatformAuthInfo(
            clientCredential = accessToken,
            userId = userId,
            loggedInAt = now,
            refreshToken = refreshToken,
            expiresAtEpochMillis = now + expiresIn * 1000,
            rememberedLoginToken = data["rememberedLoginToken"]?.stringValue?.takeIf { it.isNotBlank() },
            rememberedLoginExpiresAtMillis =
                parseComplianceInstant(data["rememberedLoginExpiresAt"]?.stringValue.orEmpty()) ?: 0L,
        )
    }

    // This file shows part 7 of 40 of the PlatformApi class. This part holds the guest
    // login, phone binding, confirmation and deletion calls, and the parsing of a bound outcome.
    // Members used here but declared in other parts:
    //   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
    //   suspend fun authPost(path: String, value: JsonValue, map: Map<String, JsonValue>? = null, z: Boolean = false): GwResponse
    //   fun parseLogin(response: GwResponse, s: String? = null): PlatformAuthInfo
    //   class GuestPhoneOutcome
    suspend fun guestLoginAvailable(): Boolean {
        // A 404 means the server has no capabilities endpoint, and guest login is reported as
        // unavailable instead of failing.
        val response = gw.get("/api/public/auth/capabilities")
        if (response.status == 404) return false
        val data = requireSuccess(response, "登录方式加载失败").data
        // Guest login is offered when the server allows new guests, or when it allows recovery and
        // this device holds a recovery record.
        return data["guestLogin"]?.boolValue == true ||
            (data["guestRecovery"]?.boolValue == true && authStore.hasGuestRecoveryRecord())
    }

    suspend fun guestPhoneChallenge(): String {
        // Sent through authPost, so it needs the current account's credential and passes the guest
        // gate.
        val response = authPost("/api/mobile/auth/guest/phone/challenge", JsonValue.obj(emptyMap()))
        return requireSuccess(response, "绑定准备失败").data.text("operationToken")
    }

    suspend fun guestPhoneSend(phone: String): String {
        val response = authPost(
            "/api/mobile/auth/guest/phone/send",
            JsonValue.obj(mapOf("phone" to JsonValue.str(phone))),
        )
        return requireSuccess(response, "验证码发送失败").data.text("developmentCode")
    }

    suspend fun guestPhoneVerify(phone: String, code: String, operation: String): GuestPhoneOutcome {
        val response = authPost(
            "/api/mobile/auth/guest/phone/verify",
            JsonValue.obj(
                mapOf(
                    "phone" to JsonValue.str(phone),
                    "code" to JsonValue.str(code),
                    "operationToken" to JsonValue.str(operation),
                ),
            ),
        )
        // All three guest-phone steps share guestPhoneOutcome, which validates the state machine.
        return guestPhoneOutcome(requireSuccess(response, "手机号验证失败"))
    }

    suspend fun guestPhoneConfirm(
        operation: String,
        switchExisting: Boolean,
        acknowledgeNoMerge: Boolean,
    ): GuestPhoneOutcome {
        val response = authPost(
            "/api/mobile/auth/guest/phone/confirm",
            JsonValue.obj(
                mapOf(
                    "operationToken" to JsonValue.str(operation),
                    "switchExisting" to JsonValue.bool(switchExisting),
                    "acknowledgeNoMerge" to JsonValue.bool(acknowledgeNoMerge),
                ),
            ),
        )
        return guestPhoneOutcome(requireSuccess(response, "结果未确认，请查询绑定状态"))
    }

    suspend fun guestPhoneStatus(operation: String): GuestPhoneOutcome {
        // Status queries go out without an auth header; the operation token alone identifies the
        // operation.
        val response = gw.post(
            "/api/mobile/auth/guest/phone/status",
            JsonValue.obj(mapOf("operationToken" to JsonValue.str(operation))),
        )
        return guestPhoneOutcome(requireSuccess(response, "绑定状态查询失败"))
    }

    suspend fun guestPhoneCancel(operation: String) {
        // Only the envelope is checked; nothing from the data is returned.
        requireSuccess(
            gw.post(
                "/api/mobile/auth/guest/phone/cancel",
                JsonValue.obj(mapOf("operationToken" to JsonValue.str(operation))),
            ),
            "取消验证失败",
        )
    }

    private fun guestPhoneOutcome(response: GwResponse): GuestPhoneOutcome {
        val data = response.data
        val state = data.text("state")
        // Unknown states are rejected instead of being passed on, so callers only ever see these
        // seven values.
        require(state in setOf("PENDING", "READY_TO_BIND", "SWITCH_REQUIRED", "BOUND", "SWITCHED", "CANCELLED", "EXPIRED")) {
            "操作状态暂时无法识别，请查询结果或关闭后核对账号。"
        }
        // BOUND and SWITCHED are the only resolved states, and only they must carry an account id.
        val resolved = state == "BOUND" || state == "SWITCHED"
        val accountId = data.text("accountId")
        require(!resolved || accountId.isNotBlank()) { "操作结果缺少账号信息，请查询结果。" }
        // A JSON null session is treated like a missing one.
        val session = data["session"]?.takeUnless { it is JsonValue.Null }
        if (session != null) {
            // A session is accepted only for a resolved state and must not be a guest session.
            require(resolved) { "操作尚未完成，不能使用返回的登录信息。" }
            require(session["accountKind"]?.stringValue != "GUEST") { "登录信息仍为游客，请重新核对。" }
        }
        // The session is wrapped into an envelope so parseLogin can read it. Its user id must
        // equal the verified accountId, and its kind is forced to REGISTERED.
        val info = session?.let { parseLogin(GwResponse(response.status, JsonValue.obj(mapOf("data" to it)))) }
            ?.also {
                require(it.userId == accountId) { "登录信息与已验证账号不一致，请重新核对。" }
            }
            ?.copy(accountKind = "REGISTERED")
        return GuestPhoneOutcome(state, accountId, info)
    }

    suspend fun guestDeletionChallenge(): String {
        // An absent recovery token is sent as an empty string, and the server decides the outcome.
        val token = authStore.guestRecoveryToken()
        val response = authPost(
            "/api/mobile/auth/guest/deletion/challenge",
            JsonValue.obj(mapOf("recoveryToken" to JsonValue.str(token.orEmpty()))),
        )
        return requireSuccess(response, "无法验证本机游客凭证").data.text("challenge")
    }

    suspend fun guestDeletionConfirm(challenge: String, confirmation: String) {
        val body = JsonValue.obj(mapOf("challenge" to JsonValue.str(challenge), "confirmation" to JsonValue.str(confirmation)))
        requireSuccess(authPost("/api/mobile/auth/guest/deletion/confirm", body), "注销结果未确认，请重试查询")
    }

    suspend fun guestDevices(): List<GuestDevice> {
        val response = authGet("/api/auth/sessions")
        val data = requireSuccess(response, "设备列表加载失败").data
        // A missing array gives an empty list. A device without an id fails the whole list. A
        // missing userAgent gets a generic label, and current is true only for an explicit true.
        return (data.arrayValue ?: emptyList()).map { device ->
            GuestDevice(
                device.get("id")?.stringValue ?: error("设备编号缺失"),
                device.get("userAgent")?.stringValue ?: "登录设备",
                device.get("current")?.boolValue == true,
            )
        }
    }

    suspend fun revokeGuestDevice(id: String) {
        requireSuccess(authDelete("/api/auth/sessions/${id.encodeURLParameter()}"), "设备撤销结果未确认，请刷新列表核对")
    }

    suspend fun guestDataExport(): String {
        val response = authGet("/api/me/data-export")
        // Returns the data payload re-serialised as JSON text, not a parsed model.
        return requireSuccess(response, "个人资料读取失败").data.serialized()
    }

    suspend fun identityAccounts(): IdentityAccounts {
        val d = requireSuccess(authGet("/api/mobile/me/identity/accounts"), "绑定账号加载失败").data
        // Missing counts become 0. Each binding must have a bindingId, while the other fields fall
        // back to empty or null.
        return IdentityAccounts(
            guestCount = d.get("guestCount")?.intValue?.toInt() ?: 0,
            guestLimit = d.get("guestLimit")?.intValue?.toInt() ?: 0,
            subjectMaskedName = d.get("subjectMaskedName")?.stringValue,
            subjectMaskedNumber = d.get("subjectMaskedNumber")?.stringValue,
            bindings = (d.get("list")?.arrayValue ?: emptyList()).map {
                IdentityBinding(
                    bindingId = it.get("bindingId")?.stringValue ?: error("绑定编号缺失"),
                    accountId = it.get("accountId")?.stringValue ?: "",
                    accountKind = it.get("accountKind")?.stringValue ?: "",
                    displayName = it.get("displayName")?.stringValue,
                    username = it.get("username")?.stringValue,
                    maskedName = it.get("maskedName")?.stringValue,
                    current = it.get("current")?.boolValue == true,
                )
            },
        )
    }

    suspend fun identityChallenge(bindingId: String): Pair<String, String?> {
        val body = JsonValue.obj(mapOf("bindingId" to JsonValue.str(bindingId)))
        val d = requireSuccess(authPost("/api/mobile/security/challenges", body), "验证码发送失败").data
        // The second value is null when the server sends no developmentCode.
        return d.text("challenge") to d.get("developmentCode")?.stringValue
    }

    suspend fun identityChallengeVerify(challenge: String, code: String): String {
        val body = JsonValue.obj(mapOf("challenge" to JsonValue.str(challenge), "code" to JsonValue.str(code)))
        val d = requireSuccess(authPost("/api/mobile/security/challenges/verify", body), "验证码校验失败").data
        return d.text("stepUpProof")
    }

    suspend fun identityRevoke(bindingId: String, proof: String, idempotencyKey: String): String {
        val body = JsonValue.obj(mapOf("stepUpProof" to JsonValue.str(proof), "idempotencyKey" to JsonValue.str(idempotencyKey)))
        // The binding id is URL-encoded into the path. The idempotency key travels in the body, so
        // a retried revoke can be recognised by the server.
        val d = requireSuccess(authPost("/api/mobile/me/identity/bindings/${bindingId.encodeURLParameter()}/revoke", body), "解除结果未确认，请返回后刷新列表核对").data
        return d.text("state")
    }

    suspend fun guestChallenge(): Pair<String, Long> {
        val response = requireSuccess(gw.post("/api/mobile/auth/guest/challenge", JsonValue.obj(emptyMap())), "游客登录准备失败")
        val challenge = response.data.text("challenge")
        // An expiry that cannot be parsed becomes 0.
        return challenge to (parseComplianceInstant(response.data.text("expiresAt")) ?: 0L)
    }

    suspend fun guestLegalVersions(): List<String> {
        val response = gw.get("/api/public/legal-documents")
        // Only documents flagged requiresConsent are returned, as their ids, in server order. A
        // missing array gives an empty list.
        return (requireSuccess(response, "协议加载失败").data.arrayValue ?: emptyList())
            .filter { it["requiresConsent"]?.boolValue == true }
            .map { it.text("id") }
    }

    suspend fun loginGuest(
        challenge: String,
        createIfMissing: Boolean,
        legalVersions: List<String>,
        recoveryToken: String? = authStore.guestRecoveryToken(),
    ): PlatformAuthInfo {
        val response = gw.post(
            "/api/mobile/auth/guest/login",
            JsonValue.obj(
                mapOf(
                    "challenge" to JsonValue.str(challenge),
                    "createIfMissing" to JsonValue.bool(createIfMissing),
                    "recoveryToken" to JsonValue.str(recoveryToken.orEmpty()),
                    "legalVersions" to JsonValue.arr(legalVersions.map { JsonValue.str(it) }),
                ),
            ),
        )
        // These two codes become GuestLoginFailure carrying the code, before requireSuccess would
        // turn them into a plain RuntimeException. Callers can then react to an expired challenge
        // or an unavailable recovery.
        if (response.code in setOf("GUEST_CHALLENGE_EXPIRED", "GUEST_RECOVERY_UNAVAILABLE")) {
            throw GuestLoginFailure(response.code!!, response.body["message"]?.stringValue ?: "游客登录未完成，请重试")
        }
        val data = requireSuccess(response, "游客登录未完成，请重试确认状态").data
        val session = data["session"] ?: error("游客登录响应不完整")
        // The nested session is wrapped for parseLogin, marked GUEST and given the new recovery
        // token. A blank token becomes null, and an unparseable expiry becomes 0.
        return parseLogin(GwResponse(response.status, JsonValue.obj(mapOf("data" to session)))).copy(
            accountKind = "GUEST",
            guestRecoveryToken = data["recoveryToken"]?.stringValue?.ifBlank { null },
            guestRecoveryExpiresAtMillis = parseComplianceInstant(data.text("recoveryExpiresAt")) ?: 0L,
        )
    }

    internal suspend fun carrierLoginConfig(platform: String): CarrierLoginConfig {
        // Only the two listed platform strings are accepted; others throw IllegalArgumentException
        // before any request.
        require(platform in setOf("android", "ios"))
        val response = gw.get("/api/mobile/auth/carrier/config?platform=$platform")
        // A 404 is read as the feature being off, not as an error.
        if (response.status == 404) return CarrierLoginConfig(enabled = false, platform = platform, schemeCode = "", sdkInfo = "")
        if (!response.ok) throw IllegalStateException("本机号码登录暂不可用，请选择其他登录方式")
        val data = response.data
        // The echoed platform must equal the requested one, and an enabled config must carry both
        // scheme code and SDK info.
        check(data["platform"]?.stringValue == platform) { "本机号码登录配置不匹配" }
        val enabled = data["enabled"]?.boolValue ?: throw IllegalStateException("本机号码登录配置不完整")
        val schemeCode = data["schemeCode"]?.stringValue.orEmpty()
        val sdkInfo = data["sdkInfo"]?.stringValue.orEmpty()
        if (enabled) check(schemeCode.isNotBlank() && sdkInfo.isNotBlank()) { "本机号码登录配置不完整" }
        return CarrierLoginConfig(enabled, platform, schemeCode, sdkInfo)
    }

    /**
     * Without a token the body holds only the attempt identity. That is the shape used for status
     * queries.
     */
    private fun carrierAttemptBody(attempt: CarrierLoginAttempt, token: String? = null): JsonValue = JsonValue.obj(
        buildMap {
            put("requestId", JsonValue.str(attempt.requestId))
            put("requestProof", JsonValue.str(attempt.requestProof))
            put("platform", JsonValue.str(attempt.platform))
            if (token != null) put("token", JsonValue.str(token))
        },
    )

    internal suspend fun loginByCarrier(attempt: CarrierLoginAttempt, token: String): PlatformAuthInfo {
        // Refuses while an account is signed in.
        check(!authStore.isLoggedIn()) { "请先完成当前账号操作" }
        if (token.isBlank()) throw IllegalArgumentException("未取得本机号码授权，请选择其他登录方式")
        val response = gw.post("/api/mobile/auth/carrier/login", carrierAttemptBody(attempt, token))
        // A non-ok response means the outcome is unknown, not a failure: the server may still have
        // logged in. carrierLoginStatus can then be asked.
        if (!response.ok) throw CarrierLoginUncertain()
        // An ok response is parsed directly, without requireSuccess.
        return parseLogin(response)
    }

    internal suspend fun carrierLoginStatus(attempt: CarrierLoginAttempt): CarrierLoginStatus {
        check(!authStore.isLoggedIn()) { "请先完成当前账号操作" }
        val response = gw.post("/api/mobile/auth/carrier/status", carrierAttemptBody(attempt))
        if (!response.ok) throw CarrierLoginUncertain()
        val data = response.data
        val state = data["state"]?.stringValue.orEmpty()
        // Only four states are accepted. SUCCEEDED must carry a non-null session, otherwise the
        // outcome is again uncertain.
        if (state !in setOf("SUCCEEDED", "PENDING", "NOT_FOUND", "FAILED")) throw IllegalStateException("登录结果尚未确认，请稍后查询")
        return CarrierLoginStatus(
            state = state,
            session = if (state == "SUCCEEDED") {
                val session = data["session"]?.takeUnless { it == JsonValue.Null } ?: throw CarrierLoginUncertain()
                parseLogin(GwResponse(response.status, JsonValue.obj(mapOf("data" to session))))
            } else null,
        )
    }

    suspend fun rememberedPhoneLogin(phone: String): PlatformAuthInfo? {
        // Without a stored token there is nothing to try, and no request is made.
        val token = authStore.rememberedLoginToken() ?: return null
        val response = gw.post(
            "/api/mobile/auth/remembered/login",
            JsonValue.obj(mapOf("phone" to JsonValue.str(phone), "rememberedLoginToken" to JsonValue.str(token))),
        )
        // A 404 and an explicit remembered == false both mean "not remembered" and give null. A
        // missing flag is an error.
        if (response.status == 404) return null
        val data = requireSuccess(response, "设备登录检查失败，请重试").data
        if (data["remembered"]?.boolValue == false) return null
        if (data["remembered"]?.boolValue != true) throw IllegalStateException("设备登录检查返回异常，请重试")
        val sessionData = data["session"] ?: throw IllegalStateException("设备登录检查返回异常，请重试")
        return parseLogin(GwResponse(response.status, JsonValue.obj(mapOf("data" to sessionData))))
    }

    /**
     * Any exception other than cancellation gives null, not false.
     */
    suspend fun checkCredential(credential: String): Boolean? = try {
        // True only when /api/me answers with an ok status for the given credential. Any non-ok
        // answer gives false.
        gw.get("/api/me", gw.auth(credential)).ok
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    suspend fun fetchListingBySlug(slugOrId: String): AppListing {
        // The slug or id is trimmed and URL-encoded before it goes into the path.
        val response = gw.get("/api/apps/${slugOrId.trim().encodeURLParameter()}")
        return parseListing(requireSuccess(response, "作品加载失败").data)
    }

    suspend fun recordWorkShare(id: String): Long = stateSync.write {
        // Refused while a login is pending. runtimeSessionPost lets anonymous users record shares
        // as well.
        if (authStore.isLoginPending) error("登录尚未完成")
        val response = runtimeSessionPost("/api/apps/${id.encodeURLParameter()}/share", JsonValue.obj(emptyMap()))
        workMetricCount(requireSuccess(response, "分享记录同步失败").data, "count")
    }

    suspend fun fetchProfile(includePublicCounts: Boolean = true): UserProfile {
        // Account version before the request. A change while /api/me is loading aborts with
        // CancellationException instead of returning another account's profile.
        val accountVersion = authStore.accountVersion
        val response = authGet("/api/me")
        // The account changed while the request was in flight.
        if (authStore.accountVersion != accountVersion) throw CancellationException("登录状态已变化")
        // 401, 403 and 404 log the device out first. requireSuccess then throws for them, because
        // none is an ok status.
        if (response.status in setOf(401, 403, 404)) authStore.logout()
        val own = requireSuccess(response, "用户资料加载失败").data
        val id = text(own, "id")
        // Public counts are optional: any failure of the second request gives null, and
        // parseProfile then falls back to the counts in the own profile.
        val publicData = if (includePublicCounts && id.isNotBlank()) runCatching {
            requireSuccess(gw.get("/api/public/users/${id.encodeURLParameter()}"), "公开资料加载失败").data
        }.getOrNull() else null
        return parseProfile(own, publicData)
    }

    suspend fun fetchPublicLegalDocument(type: String): PublicLegalDocument {
        // The type is trimmed and upper-cased with the root locale, then checked against five
        // known types before any request.
        val documentType = type.trim().uppercase(Locale.ROOT)
        if (documentType !in setOf("TERMS", "PRIVACY", "CREATOR", "COMMUNITY", "HELP")) {
            throw RuntimeException("不支持的文档类型")
        }
        val response = gw.get("/api/public/legal-documents/${documentType.encodeURLParameter()}")
        return parsePublicLegalDocument(requireSuccess(response, "正式文本加载失败").data, documentType).also {
            if (it.title.isBlank() || it.contentHtml.isBlank()) throw RuntimeException("正式文本内容不完整")
        }
    }

    suspend fun legalConsentStatus(): LegalConsentStatus {
        val response = authGet("/api/me/legal-consents/status")
        return parseLegalConsentStatus(requireSuccess(response, "协议状态加载失败").data)
    }

    suspend fun acceptLegalConsents(documentIds: List<String>): LegalConsentStatus {
        // Example: [" A", "A", "", "B"] becomes ["A", "B"]. If nothing is left, it fails before
        // any request.
        val ids = documentIds.map(String::trim).filter(String::isNotBlank).distinct().ifEmpty {
            throw RuntimeException("没有需要确认的协议")
        }
        val response = authPost("/api/me/legal-consents", JsonValue.obj(mapOf(
            "documentIds" to JsonValue.arr(ids.map(JsonValue::str)),
            "accepted" to JsonValue.bool(true),
        )))
        return parseLegalConsentStatus(requireSuccess(response, "协议确认失败").data)
    }

    private fun parseLegalConsentStatus(data: JsonValue): LegalConsentStatus {
        // The accepted flag is mandatory. Each missing document must have an id, a type and a
        // version, while the required list is parsed without those checks.
        val accepted = data.get("accepted")?.boolValue ?: throw RuntimeException("协议状态回执不完整，请重试")
        val missing = data.get("missing")?.arrayValue.orEmpty().map { parsePublicLegalDocument(it) }
        // Accepted receipts must list nothing missing; pending ones must list something.
        val acceptedShape = if (accepted) missing.isEmpty() else missing.isNotEmpty()
        if (!(acceptedShape && missing.all { it.id.isNotBlank() && it.documentType.isNotBlank() && it.version.isNotBlank() })) {
            throw RuntimeException("协议版本回执不完整，请重试")
        }
        return LegalConsentStatus(
            accepted = accepted,
            required = data.get("required")?.arrayValue.orEmpty().map { parsePublicLegalDocument(it) },
            missing = missing,
        )
    }

    suspend fun updateAccountPreferences(recommendationOptOut: Boolean, directMessagePolicy: String): UserProfile {
        // The policy is trimmed and upper-cased locally. Only three values are accepted before the
        // request.
        val policy = directMessagePolicy.trim().uppercase()
        require(policy in setOf("EVERYONE", "FOLLOWING", "NOBODY")) { "私信权限不正确" }
        val own = requireSuccess(authPut("/api/me/preferences", JsonValue.obj(mapOf(
            "recommendationOptOut" to JsonValue.bool(recommendationOptOut),
            "directMessagePolicy" to JsonValue.str(policy)
        ))), "账号偏好保存失败").data
        val id = own.text("id")
        // Without an id there is no public profile to merge, so only the saved own profile is
        // parsed.
        if (id.isBlank()) return parseProfile(own)
        val public = runCatching {
            requireSuccess(gw.get("/api/public/users/${id.encodeURLParameter()}"), "公开资料加载失败").data
        }.getOrNull()
        return parseProfile(own, public)
    }

    suspend fun fetchBalance(): AccountBalance {
        val res = authGet("/api/membership/me")
        // A non-ok response gives the zero balance instead of an exception.
        if (!res.ok) return AccountBalance.zero
        // The subscription may be nested or be the data itself. Start and end dates are filled
        // only for an ACTIVE status, compared without case. The five numeric counters are always
        // 0.
        val sub = res.data["subscription"] ?: res.data
        val active = sub.text("status").equals("ACTIVE", true)
        return AccountBalance(
            0, 0, 0, 0, 0,
            memberValid = active,
            memberStartAt = if (active) sub.text("startedAt", "starts_at") else "",
            memberExpireAt = if (active) sub.text("currentPeriodEnd", "expires_at") else ""
        )
    }

    /**
     * Several keys may carry the same value in camelCase or snake_case. Invalid values are
     * replaced by safe defaults: moderation becomes APPROVED, message policy FOLLOWING and
     * verification UNVERIFIED.
     */
    private fun parseProfile(own: JsonValue, public: JsonValue? = null): UserProfile = UserProfile(
        id = own.text("id"),
        username = own.text("username").ifBlank { own.text("id").takeIf { it.isNotBlank() }?.let { "wovan_$it" }.orEmpty() },
        nickname = own.text("displayName", "nickname"),
        phone = own.text("phone"),
        phoneVerified = own.text("phone").isNotBlank(),
        email = "",
        emailVerified = false,
        avatarUrl = absUrl(own.text("avatarUrl", "avatar_url")),
        bio = own.text("bio"),
        bannerUrl = absUrl(own.text("bannerUrl", "banner_url")),
        followerCount = public?.long("followerCount", "follower_count") ?: own.long("followerCount", "follower_count"),
        followingCount = public?.long("followingCount", "following_count") ?: own.long("followingCount", "following_count"),
        workCount = public?.long("workCount", "work_count") ?: 0L,
        postCount = public?.long("postCount", "post_count") ?: 0L,
        profileModerationStatus = own.text("profileModerationStatus", "profile_moderation_status").ifBlank { "APPROVED" },
        recommendationOptOut = own.boolean("recommendationOptOut", "recommendation_opt_out"),
        directMessagePolicy = own.text("directMessagePolicy", "direct_message_policy").uppercase().let {
            if (it in setOf("EVERYONE", "FOLLOWING", "NOBODY")) it else "FOLLOWING"
        },
        identityVerificationStatus = own.text("developerVerificationStatus", "developer_verification_status")
            .uppercase().let {
                if (it in setOf("UNVERIFIED", "PENDING", "APPROVED", "REJECTED")) it else "UNVERIFIED"
            },
        role = own.text("role"),
        creatorVerified = own["creatorVerified"]?.boolValue,
        hasSubmittedWork = own["hasSubmittedWork"]?.boolValue
    )

    internal suspend fun creatorPortalRead(path: String): JsonValue {
        // Only relative gateway API paths are allowed; anything containing a scheme separator is
        // refused.
        require(path.startsWith("/api/") && !path.contains("://"))
        // Read through accountRequest with Cache-Control no-store, so the creator data is read
        // fresh.
        return requireSuccess(accountRequest { token ->
            gw.get(path, gw.auth(token) + ("Cache-Control" to "no-store"))
        }, "创作者数据加载失败，请重试").data
    }

    internal suspend fun creatorPortalAction(
        path: String,
        delete: Boolean = false,
        body: JsonValue = JsonValue.obj(emptyMap())
    ): JsonValue {
        // Actions are limited to app and hosting paths. delete switches between authDelete and
        // authPost.
        require(path.startsWith("/api/apps/") || path.startsWith("/api/hosting/"))
        val response = if (delete) authDelete(path) else authPost(path, body)
        val result = requireSuccess(response, "操作失败，请重试")
        // Permanent app deletion must be confirmed explicitly by the server
        if (delete && path.startsWith("/api/apps/") && path.substringBefore('?').endsWith("/permanent") && (
                result.body["success"]?.boolValue != true ||
                    result.data["deleted"]?.boolValue != true ||
                    result.data["status"]?.stringValue != "DELETED"
                )
        ) error(result.body["message"]?.stringValue?.takeIf { it.isNotBlank() } ?: "永久删除尚未确认完成，请重试")
        return result.data
    }

    /**
     * fallbackDocumentType fills the type when the payload has neither key, as for a single
     * document fetched by type.
     */
    private fun parsePublicLegalDocument(item: JsonValue, fallbackDocumentType: String = ""): PublicLegalDocument =
        PublicLegalDocument(
            id = item.text("id"),
            documentType = item.text("documentType", "document_type").ifBlank { fallbackDocumentType },
            title = item.text("title"),
            version = item.text("version"),
            contentHtml = item.text("contentHtml", "content_html"),
            requiresConsent = item.boolean("requiresConsent", "requires_consent"),
            publishedAt = item.text("publishedAt", "published_at"),
            contentHash = item.text("contentHash", "content_hash")
        )

    suspend fun creatorStudioSummary(): CreatorStudioSummary {
        // Computed locally from the managed-apps list. Example: three apps with runCount 5, 0 and
        // 7 give plays 12. Orders and deployments are always 0.
        val apps = requireSuccess(authGet("/api/apps/mine/manage"), "创作者概览加载失败").data.arrayValue ?: emptyList()
        return CreatorStudioSummary(
            works = apps.size.toLong(),
            plays = apps.sumOf { long(it, "runCount", "run_count") },
            likes = apps.sumOf { long(it, "likeCount") },
            orders = 0,
            pendingReview = apps.count { text(it, "status") == "PENDING_REVIEW" }.toLong(),
            deployments = 0,
        )
    }

    suspend fun listCreatorWorks(): List<CreatorWork> =
        (requireSuccess(authGet("/api/apps/mine/manage"), "创作者作品加载失败").data.arrayValue ?: emptyList())
            .map { parseCreatorWork(it, this::absUrl) }

    /** Authenticated semantic creator-service action; any method other than PUT or DELETE is sent as POST. */
    internal suspend fun creatorServiceAction(path: String, method: String, body: JsonValue?): JsonValue {
        // The path and method must pass isCreatorServiceActionAllowed first. A null body is sent
        // as an empty JSON object.
        require(isCreatorServiceActionAllowed(path, method)) { "不支持的创作者操作" }
        val response = when (method) {
            "PUT" -> authPut(path, body ?: JsonValue.obj(emptyMap()))
            "DELETE" -> authDelete(path)
            else -> authPost(path, body ?: JsonValue.obj(emptyMap()))
        }
        return requireSuccess(response, "操作失败，请重试").data
    }

    /**
     * Throws UnsupportedOperationException without a request. listCreatorReleases,
     * creatorWorkAudit and creatorDeploymentAction below do the same.
     */
    suspend fun listCreatorDeployments(): List<CreatorDeployment> {
        throw UnsupportedOperationException("手机端暂不能开通或管理上线服务，请在电脑浏览器打开网页版创作者中心处理")
    }

    suspend fun listCreatorReleases(workId: String): List<CreatorRelease> {
        throw UnsupportedOperationException("版本与审核记录请前往网页版创作者中心查看")
    }

    suspend fun creatorWorkAudit(workId: String, releaseId: Long? = null): CreatorWorkAudit {
        throw UnsupportedOperationException("平台审核记录请在网页创作者中心查看")
    }

    suspend fun creatorDeploymentAction(
        deploymentId: Long,
        action: String,
        confirmDataDeletion: Boolean = false,
    ): String {
        throw UnsupportedOperationException("手机端暂不能管理上线服务，请在电脑浏览器打开网页版创作者中心处理")
    }

    /**
     * Fields left null keep the server's current value. Aborts if the signed-in account
     * changes before or while the current profile is loaded.
     */
    private suspend fun updateProfile(
        username: String? = null,
        nickname: String? = null,
        bio: String? = null,
        avatarUrl: String? = null,
        bannerUrl: String? = null,
        expectedSession: Long = authStore.accountVersion,
    ): JsonValue {
        // Checked both before and after the read. The PUT is built only from data that belonged to
        // the expected account.
        if (authStore.accountVersion != expectedSession) throw CancellationException("登录状态已变化")
        val data = requireSuccess(authGet("/api/me"), "用户资料加载失败").data
        if (authStore.accountVersion != expectedSession) throw CancellationException("登录状态已变化")
        // Read-modify-write: null arguments keep the values just read. bio, avatarUrl and
        // bannerUrl go through nullableString, so a blank value is sent as JSON null. Username and
        // displayName are always sent as strings.
        val value = JsonValue.obj(
            mapOf(
                "username" to JsonValue.str(username ?: text(data, "username")),
                "displayName" to JsonValue.str(nickname ?: text(data, "displayName", "nickname")),
                "bio" to nullableString(bio ?: text(data, "bio")),
                "avatarUrl" to nullableString(avatarUrl ?: text(data, "avatarUrl", "avatar_url")),
                "bannerUrl" to nullableString(bannerUrl ?: text(data, "bannerUrl", "banner_url")),
            ),
        )
        return requireSuccess(authPut("/api/me", value), "资料保存失败").data
    }

    suspend fun updateProfileText(username: String, nickname: String, bio: String?): String {
        // Username: 3 to 16 ASCII letters, digits or underscores. Nickname: 1 to 20 characters and
        // not blank.
        require(Regex("^[a-zA-Z0-9_]{3,16}$").matches(username)) { "Wovoon 号需为 3–16 位字母、数字或下划线" }
        require(!nickname.isBlank() && nickname.length <= 20) { "昵称需为 1–20 个字符" }
        val result = updateProfile(username, nickname, bio)
        // A missing moderation status is read as APPROVED.
        return text(result, "profileModerationStatus", "profile_moderation_status").ifBlank { "APPROVED" }
    }

    /** Guest accounts always count as having a password. */
    suspend fun loginHasPassword(): Boolean {
        val data = requireSuccess(authGet("/api/me"), "密码状态加载失败，请重新登录").data
        if (text(data, "accountKind") == "GUEST") return true
        // A registered account must report hasPassword; a missing flag is an error, not false.
        return data.get("hasPassword")?.boolValue ?: throw RuntimeException("密码状态返回异常，请重新登录")
    }

    suspend fun initializeLoginPassword(password: String) {
        val x = requireSuccess(authPut("/api/me/password/initial", JsonValue.obj(mapOf("newPassword" to JsonValue.str(password)))), "密码设置失败，请重试")
        // The server must echo hasPassword == true; a success without it still fails.
        if (x.data["hasPassword"]?.boolValue != true) throw RuntimeException("密码尚未设置成功，请重试")
    }
    /**
     * Example: phone 12345678901 is shown as 123****8901. Phones shorter than 7 characters show
     * nothing. Verification data that is null or not an object gives a null identity.
     */
    suspend fun accountSecurity(): AccountSecurity { val m=requireSuccess(authGet("/api/me"),"账号安全状态加载失败").data; val d=requireSuccess(authGet("/api/developer-verification"),"实名认证状态加载失败").data.takeUnless{it===JsonValue.Null||it.objectValue==null}; val phone=m.text("phone"); return AccountSecurity(phone.takeIf{it.length>=7}?.let{it.take(3)+"****"+it.takeLast(4)}.orEmpty(),m.boolean("hasPassword","has_password"),identity=d?.let(::parseIdentityVerificationPayload)) }
    /**
     * Unlike loginCaptcha, this only requires both fields to be non-blank.
     */
    suspend fun passwordCaptcha(): HumanCaptcha { val p=requireSuccess(gw.get("/api/auth/captcha"),"图形验证码加载失败").data; val id=p.text("challengeId");val img=p.text("imageDataUrl");if(id.isBlank()||img.isBlank())throw RuntimeException("图形验证码返回异常");return HumanCaptcha(id,img) }
    /**
     * The challenge id is trimmed, and the captcha answer is trimmed and upper-cased.
     */
    suspend fun sendPasswordSms(challengeId: String, challengeAnswer: String): PasswordSmsChallenge { val d=requireSuccess(authPost("/api/me/password/sms/send",JsonValue.obj(mapOf("challengeId" to JsonValue.str(challengeId.trim()),"challengeAnswer" to JsonValue.str(challengeAnswer.trim().uppercase())))),"密码验证码发送失败").data; return PasswordSmsChallenge(d.text("requestId"),d.text("maskedPhone"),d.text("expiresAt"),d.text("developmentCode")) }
    /**
     * The second field of the result is always 0. loginRequired and reauthenticationRequired are
     * read as one flag.
     */
    suspend fun changePassword(code: String, newPassword: String): PasswordChangeResult { val d=requireSuccess(authPut("/api/me/password",JsonValue.obj(mapOf("code" to JsonValue.str(code.trim()),"newPassword" to JsonValue.str(newPassword)))),"密码修改失败").data; return PasswordChangeResult(d.boolean("updated"),0,d.boolean("loginRequired","reauthenticationRequired")) }
    /**
     * Same captcha handling as sendPasswordSms. No development code is passed to the result.
     */
    suspend fun sendAccountDeletionSms(captcha: HumanCaptcha, answer: String): PasswordSmsChallenge { val d=requireSuccess(authPost("/api/me/account-deletion/sms/send",JsonValue.obj(mapOf("challengeId" to JsonValue.str(captcha.challengeId),"challengeAnswer" to JsonValue.str(answer.trim().uppercase())))),"注销验证码发送失败").data; return PasswordSmsChallenge(d.text("requestId"),d.text("maskedPhone"),d.text("expiresAt")) }
    /**
     * parseAccountDeletionStatus accepts only PROCESSING or COMPLETED with an id, otherwise it
     * throws.
     */
    suspend fun deleteAccount(code: String, confirmation: String): String = parseAccountDeletionStatus(requireSuccess(authPost("/api/me/account-deletion",JsonValue.obj(mapOf("code" to JsonValue.str(code.trim()),"confirmation" to JsonValue.str(confirmation)))),"账号注销失败").data)
    /**
     * The legal name is trimmed, and the identity number is trimmed and upper-cased.
     */
    suspend fun submitIdentity(realName: String, idNumber: String, explicitConsent: Boolean): IdentityVerification = parseIdentityVerificationPayload(requireSuccess(authPost("/api/developer-verification",JsonValue.obj(mapOf("legalName" to JsonValue.str(realName.trim()),"identityNumber" to JsonValue.str(idNumber.trim().uppercase()),"agreementAccepted" to JsonValue.bool(explicitConsent)))),"实名认证提交失败").data)

    /**
     * Four stages, each after an account check: presign, byte upload, completion with scan result,
     * then profile update with the object key. onStage is called with a localised label before the
     * upload, the byte transfer and the review step.
     */
    suspend fun uploadProfileMedia(
        kind: String,
        bytes: ByteArray,
        contentType: String,
        onStage: (String) -> Unit,
    ): ProfileMediaUpdateResult {
        // Aborts the upload when the signed-in account changed while it was running.
        fun checkSession(expectedVersion: Long) {
            if (authStore.accountVersion != expectedVersion) throw CancellationException("登录状态已变化")
        }

        // The account version is recorded once. checkSession compares against it after each
        // network step, so a switch cancels before the other account's profile is written.
        val expectedVersion = authStore.accountVersion
        val purpose = kind.trim().uppercase()
        require(purpose == "AVATAR" || purpose == "BANNER") { "不支持的个人资料图片类型" }
        // Parameters after ';' are dropped and the type lower-cased. Example: "IMAGE/JPEG; q=1"
        // becomes image/jpeg.
        val normalizedType = contentType.substringBefore(';').trim().lowercase()
        require(normalizedType == "image/png" || normalizedType == "image/jpeg") { "请选择 PNG 或 JPEG 图片" }
        // Limits are 5 MiB (5,242,880 bytes) for avatars and 10 MiB for banners.
        val maxBytes = if (purpose == "AVATAR") 5 * 1024 * 1024 else 10 * 1024 * 1024
        require(bytes.isNotEmpty()) { "图片文件为空" }
        require(bytes.size <= maxBytes) { if (purpose == "AVATAR") "头像不能超过 5MB" else "横幅不能超过 10MB" }
        val extension = if (normalizedType == "image/png") "png" else "jpg"
        onStage("正在准备上传")
        val presignData = runCatching {
            requireSuccess(
                authPost(
                    "/api/assets/presign",
                    JsonValue.obj(
                        mapOf(
                            "filename" to JsonValue.str("${purpose.lowercase()}.$extension"),
                            "contentType" to JsonValue.str(normalizedType),
                            "sizeBytes" to JsonValue.int(bytes.size),
                            "purpose" to JsonValue.str(purpose),
                        ),
                    ),
                ),
                "图片上传授权失败",
            ).data
        }.getOrElse { error ->
            if (purpose == "BANNER" && (error.message ?: "").contains("不支持的文件用途")) {
                throw RuntimeException("线上服务暂未开放横图上传，请更新服务器后再试")
            }
            throw error
        }
        val assetId = presignData.text("assetId", "asset_id")
        val uploadUrl = presignData.text("uploadUrl", "upload_url")
        if (assetId.isBlank() || uploadUrl.isBlank()) throw RuntimeException("图片上传授权异常")
        val uploadHeaders = presignData.stringMap("headers")
        // A missing method means PUT, and every other method is refused.
        val uploadMethod = presignData.text("method").ifBlank { "PUT" }.uppercase()
        if (uploadMethod != "PUT") throw RuntimeException("图片上传方式暂不支持")
        checkSession(expectedVersion)
        onStage("正在上传图片")
        // A relative upload URL points back at the gateway and gets the account credential. An
        // absolute URL is called with only the headers from the presign response.
        val upload = if (uploadUrl.startsWith("/")) {
            authPutBytes(uploadUrl, bytes, normalizedType, uploadHeaders)
        } else {
            gw.putBytes(uploadUrl, bytes, normalizedType, uploadHeaders)
        }
        if (!upload.ok) throw RuntimeException(errorMessage(upload, "图片上传失败"))
        checkSession(expectedVersion)
        onStage("正在提交审核")
        val complete = authPost("/api/assets/complete", JsonValue.obj(mapOf("assetId" to JsonValue.str(assetId))))
        val assetData = requireSuccess(complete, "图片上传完成确认失败").data
        checkSession(expectedVersion)
        val assetStatus = assetData.text("status").uppercase()
        // BLOCKED and SCAN_FAILED stop here with the server's reason or a generic message. Other
        // statuses go on to the profile update.
        if (assetStatus == "BLOCKED" || assetStatus == "SCAN_FAILED") {
            val reason = assetData.text("rejectionReason")
            throw RuntimeException(reason.ifBlank { "图片检查未通过" })
        }
        val objectKey = assetData.text("objectKey", "object_key")
        if (objectKey.isBlank()) throw RuntimeException("图片上传结果异常")
        // expectedSession makes updateProfile abort if the account changed since the upload
        // started.
        val profile = if (purpose == "BANNER") {
            updateProfile(bannerUrl = objectKey, expectedSession = expectedVersion)
        } else {
            updateProfile(avatarUrl = objectKey, expectedSession = expectedVersion)
        }
        checkSession(expectedVersion)
        val mediaUrl = if (purpose == "AVATAR") {
            profile.text("avatarUrl", "avatar_url")
        } else {
            profile.text("bannerUrl", "banner_url")
        }
        val profileStatus = profile.text("profileModerationStatus", "profile_moderation_status").uppercase()
        return ProfileMediaUpdateResult(
            id = assetData.text("id").ifBlank { assetId },
            kind = purpose,
            status = when (profileStatus) {
                "PENDING_REVIEW" -> "MANUAL_REVIEW"
                else -> profileStatus.ifBlank { assetData.text("status") }
            },
            url = absUrl(mediaUrl),
            reason = assetData.text("rejectionReason", "rejection_reason"),
        )
    }

    suspend fun selectOfficialProfileBanner(id: String): ProfileMediaUpdateResult {
        val response = authPut("/api/me/banner-preset", JsonValue.obj(mapOf("id" to JsonValue.str(id))))
        // 404 and 405 are read as a server without this endpoint.
        if (response.status == 404 || response.status == 405) {
            throw RuntimeException("线上服务尚未支持官方背景直接设置，请等待服务更新；原图已保留")
        }
        val data = requireSuccess(response, "官方背景设置失败").data
        val bannerUrl = data.text("bannerUrl")
        val expectedUrl = "/api/public/profile-banners/$id.png"
        // The result must echo the id and point exactly at the preset image path. Example: id "3"
        // must give /api/public/profile-banners/3.png.
        check(data.text("id") == id && bannerUrl == expectedUrl) { "官方背景设置结果异常" }
        return ProfileMediaUpdateResult(
            id = id,
            kind = "BANNER",
            status = "APPROVED",
            url = absUrl(bannerUrl),
            reason = "OFFICIAL_PRESET",
        )
    }


    internal suspend fun publicSocialProfile(userId: String, requireCertification: Boolean = false): UserSocialProfile {
        val path = "/api/public/users/${userId.encodeURLParameter()}"
        val envelope = requireSuccess(gateway.get(path), "创作者资料加载失败")
        val data = envelope.data
        // With requireCertification, the payload must be for the requested user and
        // creatorVerified must be a real boolean, not absent.
        check(!requireCertification || (data.text("id", "userId") == userId && data["creatorVerified"] is JsonValue.Bool)) { "创作者认证状态未确认，请重试" }
        return parseSocialProfile(data)
    }

    suspend fun socialProfile(userId: String): UserSocialProfile {
        // Signed in: the relationship endpoint returns profile and follow flags together. Only a
        // 404 falls through to the public profile.
        if (cred() != null) {
            val relationship = authGet(
                "/api/social/users/${userId.encodeURLParameter()}/relationship",
            )
            if (relationship.status != 404) {
                return parseSocialUser(requireSuccess(relationship, "关注状态加载失败").data)
            }
        }
        val profile = publicSocialProfile(userId)
        if (cred() == null) return profile
        // Fallback: the follow flag is computed by loading the whole following list.
        val followingByMe = followingUserIds().contains(profile.userId)
        return profile.copy(followingByMe = followingByMe)
    }

    private fun parseSocialUser(value: JsonValue): UserSocialProfile {
        // All three parts are mandatory; a payload missing any of them is an error rather than a
        // guess.
        val profile = value["profile"] ?: throw RuntimeException("关注用户资料格式异常，请重试")
        val followingByMe = value["followingByMe"]?.boolValue ?: throw RuntimeException("关注状态格式异常，请重试")
        val followsMe = value["followsMe"]?.boolValue ?: throw RuntimeException("粉丝状态格式异常，请重试")
        return parseSocialProfile(profile).copy(
            followingByMe = followingByMe,
            followsMe = followsMe,
            mutual = followingByMe && followsMe,
        )
    }

    private suspend fun followingUserIds(): List<String> {
        val response = requireSuccess(authGet("/api/social/following"), "关注状态加载失败")
        val rows = response.data.arrayValue ?: throw RuntimeException("关注列表格式异常，请稍后重试")
        // Each entry must be a non-blank string id. Duplicates are removed and the first order
        // kept.
        return rows.map { entry ->
            entry.stringValue?.takeIf(String::isNotBlank)
                ?: throw RuntimeException("关注用户资料格式异常，请稍后重试")
        }.distinct()
    }

    suspend fun followUser(userId: String): UserSocialProfile = setUserFollowing(userId, true)
    suspend fun unfollowUser(userId: String): UserSocialProfile = setUserFollowing(userId, false)

    private suspend fun setUserFollowing(userId: String, active: Boolean): UserSocialProfile {
        // Account version is captured before waiting for the lock so a session switch aborts the mutation.
        val startedForVersion = authStore.accountVersion
        return followMutationMutex.withLock {
            if (startedForVersion != authStore.accountVersion) throw CancellationException("登录会话已变更")
            val current = socialProfile(userId)
            if (startedForVersion != authStore.accountVersion) throw CancellationException("登录会话已变更")
            // Already in the requested state: returns without a request.
            if (current.followingByMe == active) return current
            val path = "/api/apps/authors/${userId.encodeURLParameter()}/follow"
            val envelope = requireSuccess(
                authPost(path, JsonValue.obj(mapOf("active" to JsonValue.bool(active)))),
                if (active) "关注失败" else "取消关注失败",
            )
            val data = envelope.data
            val acknowledged = data["active"]?.boolValue
                ?: throw RuntimeException("关注状态异常，请刷新后重试")
            // The server must acknowledge the requested state. A different answer means another
            // change happened in between.
            if (acknowledged != active) throw RuntimeException("关注状态已变化，请刷新后重试")
            if (startedForVersion != authStore.accountVersion) throw CancellationException("登录会话已变更")
            return current.copy(
                followingByMe = acknowledged,
                followerCount = workMetricCount(data, "count"),
                mutual = acknowledged && current.followsMe,
            )
        }
    }

    suspend fun socialFollowing(userId: String, cursor: String? = null, size: Int = 30): ProfilePage<UserSocialProfile> =
        socialPage(userId, "following", cursor, size)

    suspend fun socialFollowers(userId: String, cursor: String? = null, size: Int = 30): ProfilePage<UserSocialProfile> =
        socialPage(userId, "followers", cursor, size)

    suspend fun socialMutual(userId: String, cursor: String? = null, size: Int = 30): ProfilePage<UserSocialProfile> =
        socialPage(userId, "mutual", cursor, size)

    private suspend fun socialPage(
        userId: String,
        relation: String,
        cursor: String?,
        size: Int,
    ): ProfilePage<UserSocialProfile> {
        // The cursor is a page index. Non-numeric text gives 0, and negatives become 0. The size
        // is clamped to 1..50.
        val page = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val safeSize = size.coerceIn(1, 50)
        val response = authGet("/api/social/users/${userId.encodeURLParameter()}/$relation?cursor=$page&size=$safeSize")
        if (response.status != 404) {
            val data = requireSuccess(response, "关系列表加载失败").data
            // Every item must parse as a full relationship entry, and hasMore is required. A
            // missing list or missing paging flag fails.
            val items = data.get("items")?.arrayValue?.map(::parseSocialUser)
                ?: throw RuntimeException("关系列表格式异常，请重试")
            val hasMore = data.get("hasMore")?.boolValue
                ?: throw RuntimeException("关系列表分页格式异常，请重试")
            return ProfilePage(items, hasMore, data.text("nextCursor").takeIf { it.isNotBlank() })
        }
        // Endpoint missing on this server: only the caller's own following list can be built locally.
        if (relation != "following") {
            throw RuntimeException("当前服务版本暂不支持此关系列表")
        }
        if (userId != authStore.currentAuth()?.userId) {
            throw RuntimeException("当前只能查看自己的关注列表")
        }
        val ids = followingUserIds()
        // Example: page 2 with size 20 and 45 followed ids gives offset 40 and a slice of 5, end
        // 45, so hasMore is false and there is no next cursor.
        val offset = page * safeSize
        val slice = ids.drop(offset).take(safeSize)
        val end = offset + slice.size
        // One public-profile request per id on the page, each marked as followed by the viewer.
        val profiles = slice.map { id -> publicSocialProfile(id).copy(followingByMe = true) }
        return ProfilePage(
            profiles,
            end < ids.size,
            if (end < ids.size) (page + 1).toString() else null,
        )
    }

    suspend fun profilePosts(
        userId: String,
        cursor: String? = null,
        size: Int = 20,
    ): ProfilePage<CommunityPostSummary> {
        val page = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val safeSize = size.coerceIn(1, 50)
        val resp = requireSuccess(
            gw.get("/api/community/posts/author/${userId.trim().encodeURLParameter()}?size=$safeSize&page=$page"),
            "个人帖子加载失败",
        )
        val items = (resp.data.get("items")?.arrayValue ?: resp.data.arrayValue).orEmpty()
        // The server gives no paging flag. A full page is taken to mean more may follow, so an
        // exact multiple ends with one empty page.
        val hasMore = items.size == safeSize
        val nextCursor = if (hasMore) (page + 1).toString() else null
        val parsed = items.map(::parseCommunityPostSummary)
        // Anonymous viewers get likedByMe false on every post.
        if (cred() == null) return ProfilePage(parsed.map { post -> post.copy(likedByMe = false) }, hasMore, nextCursor)
        if (parsed.isEmpty()) return ProfilePage(parsed, hasMore, nextCursor)
        val states = try {
            requireSuccess(
                authGet("/api/community/posts/states?ids=${parsed.joinToString(",") { it.id.encodeURLParameter() }}"),
                "点赞状态加载失败",
            ).data
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // If the states call failed, each post keeps the likedByMe value parsed from the listing.
        return ProfilePage(parsed.map { post -> post.copy(likedByMe = states?.get(post.id)?.boolValue ?: post.likedByMe) }, hasMore, nextCursor)
    }

    suspend fun fetchUsage(): UsageSummary =
        UsageSummary.zero

    suspend fun receivedLikes(type: String = "ALL", cursor: String? = null, size: Int = 30): ReceivedLikesPage {
        // The type is URL-encoded and the size clamped to 1..50. The cursor is appended only when
        // given.
        val resp = requireSuccess(
            authGet(
                "/api/me/received-likes?type=${type.encodeURLParameter()}" +
                    "&size=${size.coerceIn(1, 50)}" +
                    (cursor?.let { "&cursor=${it.encodeURLParameter()}" } ?: ""),
            ),
            "获赞暂时无法加载，请稍后重试",
        )
        // The counts object is mandatory; a page without it is treated as malformed.
        val countsValue = resp.data.get("counts")
            ?: error("获赞数据格式不完整，请稍后重试")
        return ReceivedLikesPage(
            counts = ReceivedLikeCounts(
                total = countsValue.workMetricCount("total"),
                works = countsValue.workMetricCount("works"),
                posts = countsValue.workMetricCount("posts"),
                comments = countsValue.workMetricCount("comments"),
            ),
            items = resp.data.get("items")?.arrayValue.orEmpty().map { item ->
                ReceivedLike(
                    id = item.text("id"),
                    type = item.text("type"),
                    targetId = item.text("targetId"),
                    title = item.text("title"),
                    excerpt = item.text("excerpt"),
                    iconUrl = item.text("iconUrl"),
                    targetUrl = item.text("targetUrl"),
                    actorId = item.text("actorId"),
                    actorName = item.text("actorName"),
                    actorAvatarUrl = absUrl(item.text("actorAvatarUrl")),
                    createdAt = item.text("createdAt"),
                    likeCount = if (item.get("likeCount") != null) item.workMetricCount("likeCount") else 1L,
                )
            },
            nextCursor = resp.data.text("nextCursor").takeIf { it.isNotBlank() },
            hasMore = resp.data.get("hasMore")?.boolValue == true,
        )
    }

    /**
     * Page size is fixed at 30. hasMore is true only when the server says so explicitly.
     */
    suspend fun receivedLikePeople(groupId: String, cursor: String?): ReceivedLikePeoplePage { var path = "/api/me/received-likes/${groupId.encodeURLParameter()}/people?size=30"; if (cursor != null) path += "&cursor=${cursor.encodeURLParameter()}"; val d = requireSuccess(authGet(path), "点赞者暂时无法加载，请重试").data; return ReceivedLikePeoplePage(d.workMetricCount("total"), d["items"]?.arrayValue.orEmpty().map { ReceivedLikePerson(it.text("id"), it.text("actorId"), it.text("actorName"), absUrl(it.text("actorAvatarUrl")), it.text("createdAt")) }, d.text("nextCursor").takeIf { it.isNotBlank() }, d["hasMore"]?.boolValue == true) }
    /**
     * The size is clamped to 1..100. The payload may be an object with items or a bare array.
     */
    suspend fun notifications(size: Int = 50): List<PlatformNotification> { val d = requireSuccess(authGet("/api/notifications?size=${size.coerceIn(1, 100)}"), "通知加载失败").data; return (d["items"]?.arrayValue ?: d.arrayValue.orEmpty()).map { it.toNotification() } }
    // Walks the unread pages until the server stops reporting more, then drops duplicate ids.
    suspend fun unreadNotifications(): List<PlatformNotification> { val out = mutableListOf<PlatformNotification>(); var page = 0; while (true) { val d = requireSuccess(authGet("/api/notifications/page?filter=unread&page=$page&size=100"), "未读通知加载失败").data; out += d["items"]?.arrayValue.orEmpty().map { it.toNotification() }; page++; if (d["hasMore"]?.boolValue != true) break }; return out.distinctBy { it.id } }
    /**
     * A blank type becomes SYSTEM. A notification counts as read when readAt or read_at is
     * non-blank.
     */
    private fun JsonValue.toNotification(): PlatformNotification = PlatformNotification(text("id"), text("type").ifBlank { "SYSTEM" }, text("title"), text("content", "body"), text("targetUrl", "target_url"), displayTime(text("createdAt", "created_at")), text("readAt", "read_at").isNotBlank())
    suspend fun unreadNotificationCount(): Long = requireSuccess(authGet("/api/notifications/unread-count"), "未读通知数量加载失败").data.long("count")
    /**
     * Returns the updated notification as parsed from the server.
     */
    suspend fun markNotificationRead(id: String): PlatformNotification { val d = requireSuccess(authPut("/api/notifications/${id.trim().encodeURLParameter()}/read", JsonValue.obj(emptyMap())), "通知已读状态更新失败").data; return d.toNotification() }
    suspend fun markAllNotificationsRead() { requireSuccess(authPut("/api/notifications/read-all", JsonValue.obj(emptyMap())), "通知已读状态更新失败") }
    suspend fun deleteNotification(id: String) { requireSuccess(authDelete("/api/notifications/${id.trim().encodeURLParameter()}"), "通知删除失败") }
    /**
     * Loads all conversations in one request. The page always has a null cursor and hasMore false.
     */
    suspend fun directConversations(cursor: String? = null, size: Int = 30): DirectConversationPage { val d = requireSuccess(authGet("/api/messages/conversations"), "私信会话加载失败").data; return DirectConversationPage((d["items"]?.arrayValue ?: d.arrayValue.orEmpty()).map { parseDirectMessageConversation(it, ::absUrl) }, null, false) }

    suspend fun directConversation(
        conversationId: String,
        before: String,
        size: Int,
    ): DirectMessagePage {
        // Messages come from the conversation endpoint. The conversation itself is then looked up
        // in the conversation list, and a missing id fails.
        val data = requireSuccess(
            authGet("/api/messages/conversations/${conversationId.trim().encodeURLParameter()}"),
            "聊天记录加载失败",
        ).data
        val rawItems = data["items"]?.arrayValue ?: data.arrayValue.orEmpty()
        val conversation = directConversations(size = 100).items.find { it.id == conversationId }
            ?: throw RuntimeException("会话不存在")
        val items = rawItems.map(::parseDirectMessage)
        // The page is always complete: no cursor and hasMore false. The policy comes from
        // directMessagePolicyOrUnavailable, which never fails except on cancellation.
        return DirectMessagePage(
            conversation = conversation,
            items = items,
            nextCursor = null,
            hasMore = false,
            policy = directMessagePolicyOrUnavailable(conversation.peer),
        )
    }

    suspend fun sendDirectMessage(
        recipientId: String,
        content: String,
        idempotencyKey: String,
        attachmentReference: String = "",
    ): DirectMessageSendResult {
        // Gets or creates the conversation with the recipient first, so a message can be sent
        // without a known conversation id.
        val conversation = parseDirectMessageConversation(
            requireSuccess(
                authPost(
                    path = "/api/messages/conversations",
                    body = JsonValue.obj(mapOf("participantId" to JsonValue.str(recipientId.trim()))),
                ),
                "私信会话创建失败",
            ).data,
            ::absUrl,
        )
        // The caller's idempotency key goes out as a header, and authPost's own retries reuse it.
        // The attachment reference is always sent, empty when absent.
        val message = parseDirectMessage(
            requireSuccess(
                authPost(
                    path = "/api/messages/conversations/${conversation.id.encodeURLParameter()}",
                    body = JsonValue.obj(
                        mapOf(
                            "content" to JsonValue.str(content),
                            "attachmentUrl" to JsonValue.str(attachmentReference),
                        ),
                    ),
                    extra = mapOf("Idempotency-Key" to idempotencyKey),
                ),
                "私信发送失败",
            ).data,
        )
        return DirectMessageSendResult(
            message = message,
            conversation = if (message.status == "PUBLISHED") {
                conversation.copy(
                    lastMessage = message,
                    updatedAt = message.createdAt,
                    lastMessagePreview = message.content,
                )
            } else {
                conversation
            },
            policy = directMessagePolicyOrUnavailable(conversation.peer),
            false,
        )
    }

    suspend fun markDirectConversationRead(conversationId: String): Boolean {
        // Uses the same GET as directConversation; the result is whether that call passed
        // requireSuccess.
        val result = runCatching {
            requireSuccess(
                response = authGet("/api/messages/conversations/${conversationId.trim().encodeURLParameter()}"),
                fallback = "私信已读状态更新失败",
            )
        }
        // Cancellation must still propagate to the caller.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return result.isSuccess
    }

    /**
     * Throws UnsupportedOperationException without a request, as hideDirectConversation below
     * does.
     */
    suspend fun setDirectConversationMuted(conversationId: String, muted: Boolean): Boolean {
        throw UnsupportedOperationException("平台暂未提供私信免打扰设置")
    }

    suspend fun hideDirectConversation(conversationId: String): Boolean {
        throw UnsupportedOperationException("平台暂未提供会话隐藏功能")
    }

    suspend fun recallDirectMessage(messageId: String): Boolean {
        // A blank or whitespace id means the message has no server id yet, so there is nothing to
        // recall.
        val id = messageId.trim().takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("消息尚未同步，无法撤回")
        // True only when the data payload itself is the boolean true.
        return requireSuccess(
            response = authPost(
                path = "/api/messages/${id.encodeURLParameter()}/recall",
                body = JsonValue.obj(emptyMap()),
            ),
            fallback = "消息撤回失败",
        ).data.boolValue == true
    }

    suspend fun directMessageAttachment(messageId: String): String {
        val id = messageId.trim().takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("消息尚未同步")
        val url = requireSuccess(
            response = authGet("/api/messages/${id.encodeURLParameter()}/attachment"),
            fallback = "附件加载失败",
        ).data.text("url")
        // Only plain https addresses with a host and no embedded credentials are accepted.
        val parsed = runCatching { Url(url) }.getOrNull()
        require(
            parsed != null && parsed.protocol.name == "https" && parsed.host.isNotBlank() &&
                parsed.user == null && parsed.password == null,
        ) { "附件地址无效，请重试" }
        return url
    }

    suspend fun unreadDirectMessageCount(): Long {
        var total = 0L
        for (conversation in directConversations(size = 100).items) {
            total += conversation.unreadCount
        }
        return total
    }

    // This file shows part of the PlatformApi class: its direct message, content report,
    // model list and author works calls. Members used here and declared in other parts:
    //   fun cred(): String
    //   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
    //   suspend fun authGet(path: String): GwResponse
    //   suspend fun authPost(path: String, value: JsonValue, headers: Map<String, String>?, ...): GwResponse
    //   suspend fun authPut(path: String, value: JsonValue, headers: Map<String, String>?, ...): GwResponse
    suspend fun directMessageRealtimeTicket(): DirectMessageRealtimeTicket {
        val response = authGet("/api/messages/realtime-ticket")
        val data = requireSuccess(response, "私信实时票据获取失败").data
        val ticket = data.text("ticket")
        val websocketPath = data.text("websocketPath", "websocket_path")
        val expiresAt = data.text("expiresAt", "expires_at")
        // The ticket must be non-blank and the socket path exactly /ws/messages. Any other path is
        // rejected instead of followed.
        if (ticket.isBlank() || websocketPath != "/ws/messages") {
            throw RuntimeException("私信实时连接票据无效")
        }
        return DirectMessageRealtimeTicket(ticket, expiresAt, websocketPath)
    }

    suspend fun collectDirectMessageRealtime(
        ticket: DirectMessageRealtimeTicket,
        onEvent: suspend (DirectMessageRealtimeEvent) -> Unit
    ) {
        // coroutineScope keeps the realtime session's child coroutines tied to this call: they end
        // or are cancelled with it.
        kotlinx.coroutines.coroutineScope { collectDirectMessageRealtimeSession(ticket, this@PlatformApi, onEvent) }
    }

    /** GET /api/messages/policy/{userId}. */
    suspend fun directMessagePolicy(userId: String): DirectMessagePolicy {
        val response = authGet("/api/messages/policy/${userId.trim().encodeURLParameter()}")
        // A 404 is read as a server without policy checks. It gives the unavailable policy, with
        // server-side checking still allowed.
        if (response.status == 404) {
            return DirectMessagePolicy.unavailable.copy(reason = "POLICY_UNAVAILABLE", allowServerCheck = true)
        }
        return parseDirectMessagePolicy(requireSuccess(response, "私信权限加载失败").data, ::absUrl)
    }

    /**
     * Never fails except on cancellation: any error becomes the unavailable policy with reason
     * POLICY_LOAD_FAILED. A returned policy without a peer gets the known peer.
     */
    private suspend fun directMessagePolicyOrUnavailable(peer: DirectMessagePeer): DirectMessagePolicy {
        return try {
            val policy = directMessagePolicy(peer.userId)
            policy.copy(peer = policy.peer ?: peer)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            DirectMessagePolicy.unavailable.copy(reason = "POLICY_LOAD_FAILED", peer = peer)
        }
    }

    /** PUT /api/messages/blocks/{userId} with blocked=true/false. */
    suspend fun setDirectMessageBlock(userId: String, blocked: Boolean): DirectMessagePolicy {
        val response = authPut(
            "/api/messages/blocks/${userId.trim().encodeURLParameter()}",
            JsonValue.obj(mapOf("blocked" to JsonValue.bool(blocked)))
        )
        return parseDirectMessagePolicy(requireSuccess(response, "私信拉黑设置失败").data, ::absUrl)
    }

    /** POST /api/messages/conversations: the conversation with [userId], created when there is none yet. */
    suspend fun directConversationWith(userId: String): DirectMessageConversation = parseDirectMessageConversation(
        requireSuccess(
            authPost(path = "/api/messages/conversations", body = JsonValue.obj(mapOf("participantId" to JsonValue.str(userId.trim())))),
            "私信会话创建失败",
        ).data,
        ::absUrl,
    )

    /** POST /api/reports with a client-generated Idempotency-Key header. */
    suspend fun submitContentReport(request: ContentReportRequest): ContentReportReceipt {
        // Both comment kinds go out as COMMENT, works as APP and community posts as POST.
        val targetType = when (request.targetType) {
            ContentReportTargetType.WORK -> "APP"
            ContentReportTargetType.WORK_COMMENT,
            ContentReportTargetType.COMMUNITY_COMMENT -> "COMMENT"
            ContentReportTargetType.COMMUNITY_POST -> "POST"
            ContentReportTargetType.USER -> "USER"
        }
        val fields = mutableMapOf(
            "targetType" to JsonValue.str(targetType),
            "targetId" to JsonValue.str(request.targetId.trim()),
            "reason" to JsonValue.str(request.reason.code)
        )
        // The detail is trimmed. Blank or missing detail is replaced by a fixed default text.
        request.detail?.trim()?.takeIf { it.isNotBlank() }?.let { fields["detail"] = JsonValue.str(it) }
        if (!fields.containsKey("detail")) {
            fields["detail"] = JsonValue.str("来自移动端的内容举报")
        }
        val body = JsonValue.obj(fields)
        val rawData = requireSuccess(
            authPost(
                "/api/reports",
                body,
                mapOf("Idempotency-Key" to request.requestKey.take(128))
            ),
            "举报提交失败"
        ).data
        val id = rawData.text("id")
        val status = ContentReportStatus.fromWire(rawData.text("status"))
        // A receipt needs an id and a status ContentReportStatus knows; otherwise the outcome is
        // treated as unconfirmed.
        if (id.isBlank() || status == ContentReportStatus.UNKNOWN) {
            throw RuntimeException("举报提交结果异常，请稍后查看")
        }
        return ContentReportReceipt(
            id = id,
            status = status,
            duplicate = rawData.boolean("duplicate"),
            submittedAt = rawData.text("submittedAt", "submitted_at", "createdAt", "created_at"),
            message = rawData.text("message")
        )
    }

    private fun isInternalSkillModel(id: String): Boolean {
        val lower = id.lowercase()
        // An empty id counts as internal and is dropped, as are ids containing either fixed
        // substring, compared in lower case.
        return lower.isEmpty() ||
            lower.contains("doubao-vision") ||
            lower.contains("doubao-image-generation")
    }

    /** Fetches the model list, leaving out internal skill models. */
    suspend fun fetchModelsV1(): List<LlmModelInfo> {
        // No requireSuccess here. The list is read as body.data, body.data.data or the body array,
        // so an error body simply yields an empty list.
        val headers = gw.auth(cred())
        val result = gw.get("/api/llm/v1/models", headers)
        val data = result.body.get("data")?.arrayValue
            ?: result.body.get("data")?.get("data")?.arrayValue
            ?: result.body.arrayValue.orEmpty()
        return data
            .mapNotNull { it.get("id")?.stringValue }
            .filterNot(::isInternalSkillModel)
            .map { modelId -> LlmModelInfo(id = modelId, displayName = modelId, contextLength = 128_000) }
    }

    /** Lists an author's public works. */
    suspend fun publicAuthorWorks(authorId: String): List<AppListing> {
        require(authorId.isNotBlank()) { "作者信息不完整" }
        // Cache-Control no-cache keeps the counts for these listings current.
        val result = gw.get("/api/apps/author/${authorId.encodeURLParameter()}", mapOf("Cache-Control" to "no-cache"))
        val payload = requireSuccess(result, "作者作品统计暂未同步").data
        // A non-array payload throws, while an empty array gives an empty list; each row is a full
        // listing (publicAuthorWorks).
        return com.obrivex.android.platform.publicAuthorWorks(this, payload.arrayValue ?: error("作者作品统计数据不完整"))
    }

    suspend fun workHonors(): List<WorkHonor> {
        val data: JsonValue = requireSuccess(
            gateway.get("/api/public/work-honors", mapOf("Cache-Control" to "no-cache")),
            "获奖标识暂未同步",
        ).data
        // Parse off the main thread.
        return withContext(Dispatchers.Default) { parseWorkHonors(data) }
    }

    suspend fun workBadges(): WorkBadgeBoard {
        val data: JsonValue = requireSuccess(
            gateway.get(
                "/api/public/work-badges?includeSelections=true",
                mapOf("Cache-Control" to "no-cache"),
            ),
            "标识配置暂未同步",
        ).data
        return withContext(Dispatchers.Default) { parseWorkBadgeBoard(data) }
    }

    suspend fun officialPicks(): List<OfficialPickSlot> {
        val response = gateway.get("/api/public/official-picks?slotCount=12", mapOf("Cache-Control" to "no-cache"))
        // The raw response is passed to parseOfficialPicks, which also receives parseListing for
        // the slot contents.
        return withContext(Dispatchers.Default) { parseOfficialPicks(response, ::parseListing) }
    }

    /**
     * Convenience wrapper: no download filter, no published-days window, no discovery-rule check,
     * no waiting for category names. A null order means desc.
     */
    suspend fun listStore(
        page: Int,
        size: Int = 10,
        sort: String = "hot",
        targetDevice: String? = null,
        techStack: String? = "h5,obrivex",
        q: String? = null,
        categoryId: String? = null,
        categoryCode: String? = null,
        authorId: String? = null,
        order: String? = "desc",
        seed: Long? = null,
        onlineOnly: Boolean = true,
    ): List<AppListing> = listStorePage(
        page = page,
        size = size,
        sort = sort,
        targetDevice = targetDevice,
        techStack = techStack,
        q = q,
        categoryId = categoryId,
        categoryCode = categoryCode,
        authorId = authorId,
        order = order ?: "desc",
        seed = seed,
        onlineOnly = onlineOnly,
        androidDownloadOnly = false,
        publishedDays = 0,
        verifyDiscoveryRules = false,
        awaitCategoryNames = false,
    ).items

    internal suspend fun listStorePage(
        page: Int,
        size: Int,
        sort: String,
        targetDevice: String?,
        techStack: String?,
        q: String?,
        categoryId: String?,
        categoryCode: String?,
        authorId: String?,
        order: String,
        seed: Long?,
        onlineOnly: Boolean,
        androidDownloadOnly: Boolean,
        publishedDays: Int,
        verifyDiscoveryRules: Boolean,
        awaitCategoryNames: Boolean,
    ): ProfilePage<AppListing> {
        // The size is clamped to 1..50 in both branches.
        val safeSize = size.coerceIn(1, 50)
        // The author branch sends only the size, with no page, so hasMore is always false for it.
        val root = if (!authorId.isNullOrBlank()) {
            val path = "/api/apps/author/${authorId.encodeURLParameter()}?size=$safeSize"
            val response = if (cred() != null) authGet(path) else gw.get(path)
            requireSuccess(response, "创作者作品加载失败").data
        } else {
            // Aliases are folded into one key. Example: "liked" becomes MOST_LIKED, which, like
            // HOT, MOST_SAVED and MOST_PLAYED, goes out as mode hot. Unknown values become HOT.
            val sortKey = sort.trim().uppercase().let {
                when (it) {
                    "NEWEST", "NEW" -> "NEWEST"
                    "MOST_LIKED", "LIKED" -> "MOST_LIKED"
                    "MOST_SAVED", "SAVED" -> "MOST_SAVED"
                    "MOST_PLAYED", "PLAYED" -> "MOST_PLAYED"
                    "RECOMMEND" -> "RECOMMEND"
                    "OPEN" -> "OPEN"
                    "SELECTED" -> "SELECTED"
                    else -> "HOT"
                }
            }
            val catalogMode = when (sortKey) {
                "NEWEST" -> "new"
                "RECOMMEND" -> "recommend"
                "OPEN" -> "open"
                "SELECTED" -> "selected"
                else -> "hot"
            }
            val path = buildString {
                append("/api/apps")
                // Pages are 1-based for callers and 0-based on the wire: page 1 sends 0. Page 0 or
                // lower also sends 0.
                append("?page=").append((page - 1).coerceAtLeast(0))
                append("&size=").append(safeSize)
                append("&mode=").append(catalogMode)
                if (verifyDiscoveryRules) append("&discoveryContract=true")
                if (seed != null) append("&seed=").append(seed)
                if (publishedDays != 0) append("&publishedDays=").append(publishedDays)
                if (androidDownloadOnly) append("&type=APK")
                if (order.trim().equals("asc", ignoreCase = true)) append("&order=asc")
                if (!q.isNullOrBlank()) append("&q=").append(q.trim().encodeURLParameter())
                // A purely numeric category id is not sent; only codes and non-numeric ids are.
                val requestedCategory = categoryCode?.trim()?.takeIf { it.isNotBlank() }
                    ?: categoryId?.trim()?.takeIf { raw -> raw.any { !it.isDigit() } }
                // APP and GAME, in any case, become a channel filter. Any other category text is
                // sent encoded as category.
                when (requestedCategory?.uppercase()) {
                    "APP" -> append("&channel=APP")
                    "GAME" -> append("&channel=GAME")
                    null -> Unit
                    else -> append("&category=").append(requestedCategory!!.encodeURLParameter())
                }
            }
            val response = gw.get(path, mapOf("Cache-Control" to "no-store"))
            val data = requireSuccess(response, "作品列表加载失败").data
            // With verifyDiscoveryRules, the envelope must echo the expected contract version (2
            // for selected, 1 otherwise), mode, order and publishedDays. The selected mode must
            // also report weighted order. Otherwise DiscoveryContractException is thrown.
            if (verifyDiscoveryRules) {
                val expectedVersion = if (catalogMode == "selected") 2L else 1L
                val validEnvelope = root@ run {
                    data.get("version")?.intValue == expectedVersion &&
                        data.text("mode") == catalogMode &&
                        (catalogMode != "selected" || data.text("selectionOrder") == "weighted") &&
                        data.text("order") == (if (order.trim().equals("asc", ignoreCase = true)) "asc" else "desc") &&
                        data.get("publishedDays")?.intValue == publishedDays.toLong()
                }
                if (!validEnvelope) throw DiscoveryContractException()
            }
            data
        }
        // Under the discovery contract only items is accepted. Otherwise items, list or a bare
        // array are tried in that order.
        val items = (
            if (verifyDiscoveryRules) root.get("items")?.arrayValue
            else root.get("items")?.arrayValue
                ?: root.get("list")?.arrayValue
                ?: root.arrayValue
            ) ?: throw IllegalStateException("作品列表格式异常，请重试")
        if (awaitCategoryNames) {
            // Category names are optional; a failed load does not fail the listing.
            try {
                loadStoreCategories()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        // Parsing runs on Dispatchers.Default. androidDownloadOnly is passed on to the item
        // parser.
        val mapped = withContext(Dispatchers.Default) { parseStorePageItems(items, androidDownloadOnly) }
        // Example: size 10 and 10 items gives hasMore and next cursor page + 1.
        val hasMore = authorId.isNullOrBlank() && items.size == safeSize
        return ProfilePage(mapped, hasMore, if (hasMore) (page + 1).toString() else null)
    }

    suspend fun followingWorks(page: Int = 0, authorId: String? = null): ProfilePage<AppListing> {
        // The author path sends no page, so hasMore is false for it. The following feed uses a
        // fixed page size of 24.
        val path = if (!authorId.isNullOrBlank()) {
            "/api/apps/author/${authorId.encodeURLParameter()}"
        } else {
            "/api/apps?mode=following&size=24&page=${page.coerceAtLeast(0)}"
        }
        val response = authGet(path)
        val root = requireSuccess(response, "关注作品加载失败").data
        // The payload must be a bare array.
        val items = root.arrayValue ?: throw RuntimeException("关注作品格式异常，请重试")
        val hasMore = authorId.isNullOrBlank() && items.size == 24
        val works = withContext(Dispatchers.Default) { parseFollowingWorks(items) }
        return ProfilePage(works, hasMore, if (hasMore) (page + 1).toString() else null)
    }

    suspend fun publicActivities(): List<PublicActivity> {
        // Keyed by id: a later row with the same id replaces the earlier one but keeps its first
        // position.
        val map = LinkedHashMap<String, PublicActivity>()
        var page = 0
        while (true) {
            val response = gateway.get("/api/public/activities?includeEnded=true&page=$page", mapOf("Cache-Control" to "no-store"))
            val rows = response.requireSuccess("\u6d3b\u52a8\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5").data.arrayValue ?: error("\u6d3b\u52a8\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e")
            val before = map.size
            rows.forEach { row ->
                val activity = PublicActivity(
                    id = row.text("id"),
                    title = row.text("title"),
                    content = row.text("contentHtml").takeIf { it.isNotBlank() } ?: row.text("content"),
                    targetUrl = row.text("targetUrl"),
                    publishAt = row.text("publishAt"),
                    expireAt = row.text("expireAt"),
                    tag = row.text("competitionTag"),
                    startsAt = row.text("competitionStartsAt"),
                    endsAt = row.text("competitionEndsAt"),
                    tagConfigured = row.get("competitionTag")?.stringValue != null,
                    policy = parseCompetitionPolicy(row.get("competitionPolicyJson")),
                    status = row.text("status").ifBlank { "PUBLISHED" },
                    archivedAt = row.text("competitionArchivedAt"),
                )
                map[activity.id] = activity
            }
            // Stop on a short page or when a page adds no new activities.
            if (rows.size < 200 || map.size == before) break
            page++
        }
        return map.values.toList()
    }

    suspend fun competitionEntries(activityId: String, page: Int): CompetitionEntries {
        // The page is clamped to 0..10,000. 404 and 410 both mean the competition is gone and
        // become CompetitionUnavailable.
        val response = gateway.get("/api/public/competitions/${activityId.encodeURLParameter()}/entries?page=${page.coerceIn(0, 10_000)}", mapOf("Cache-Control" to "no-store"))
        if (response.status == 404 || response.status == 410) throw CompetitionUnavailable()
        val data = response.requireSuccess("\u53c2\u8d5b\u4f5c\u54c1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5").data
        val competition = data.get("competition") ?: error("\u6bd4\u8d5b\u89c4\u5219\u6570\u636e\u7f3a\u5931")
        // The competition block must be for the requested activity, and items must be an array.
        if (competition.text("activityId") != activityId) error("\u6bd4\u8d5b\u6570\u636e\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u8bd5")
        val rules = CompetitionRules(
            activityId = competition.text("activityId"),
            title = competition.text("title"),
            tag = competition.text("tag"),
            startsAt = competition.text("startsAt"),
            endsAt = competition.text("endsAt"),
            policy = parseCompetitionPolicy(competition.get("policy")),
            revision = competition.get("revision")?.intValue,
        )
        val items = data.get("items")?.arrayValue?.map { parseListing(it) } ?: error("\u53c2\u8d5b\u4f5c\u54c1\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e")
        return CompetitionEntries(rules, items, data.get("hasMore")?.boolValue == true, phase = data.text("phase"))
    }

    suspend fun competitionBallot(id: String, signedIn: Boolean): CompetitionBallot {
        val path = "/api/public/competitions/${id.encodeURLParameter()}/ballot"
        // Signed-in viewers read their own ballot with credentials; others get the public,
        // uncached view.
        val response = if (signedIn) authGet(path) else gateway.get(path, mapOf("Cache-Control" to "no-store"))
        return response.requireSuccess("\u6bd4\u8d5b\u7968\u6570\u8bfb\u53d6\u5931\u8d25").data.let(::parseCompetitionBallot)
    }

    /** Creates the signed-in viewer's ballot link of a competition; the ballot comes back with its status. */
    suspend fun createCompetitionBallotLink(id: String): CompetitionBallot {
        // Goes through authPost, so a guest gets the upgrade gate before the link is created.
        val response = authPost("/api/public/competitions/${id.encodeURLParameter()}/ballot/link", JsonValue.obj(emptyMap()))
        return response.requireSuccess("投票链接创建失败").data.let(::parseCompetitionBallot)
    }

    suspend fun allocateCompetitionVotes(id: String, workId: String, votes: Int): CompetitionBallot {
        // The vote count is sent as given; the returned ballot reflects the server's accepted
        // allocation.
        val response = authPut("/api/public/competitions/${id.encodeURLParameter()}/ballot/${workId.encodeURLParameter()}", JsonValue.obj(mapOf("votes" to JsonValue.int(votes))))
        return response.requireSuccess("\u6295\u7968\u7ed3\u679c\u5f85\u6838\u5b9e").data.let(::parseCompetitionBallot)
    }

    // ──────── 获奖数据 ────────
    private fun parseAwardEdition(v: JsonValue) = AwardEdition(
        id = v.text("id"),
        activityId = v.text("activityId"),
        title = v.text("title"),
        resultDate = v.text("resultDate"),
    )

    suspend fun awardEditions(page: Int): AwardEditions {
        // The page is clamped to 0..10,000, and the items array is required.
        val raw = gateway.get("/api/public/competition-awards?page=${page.coerceIn(0, 10_000)}", mapOf("Cache-Control" to "no-store"))
        val data = raw.requireSuccess("\u83b7\u5956\u540d\u5355\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5").data
        val items = data.get("items")?.arrayValue?.map { parseAwardEdition(it) } ?: error("\u83b7\u5956\u671f\u6b21\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e")
        return AwardEditions(items, data.get("hasMore")?.boolValue == true)
    }

    suspend fun awardResults(id: String): AwardResults {
        val response = gateway.get("/api/public/competition-awards/${id.encodeURLParameter()}",
            mapOf("Cache-Control" to "no-store"))
        // 404 and 410 both become CompetitionUnavailable before any envelope check.
        if (response.status in setOf(404, 410)) throw CompetitionUnavailable()
        val data = requireSuccess(response, "名单尚未发布、已撤回或暂不可用，请重试").data
        val editionValue = data["edition"] ?: throw IllegalStateException("获奖期次数据缺失")
        val edition = parseAwardEdition(editionValue)
        // The edition must echo the requested id.
        check(edition.id == id) { "获奖期次不匹配，请重试" }
        val policy = parseCompetitionPolicy(data["policy"])
        val introduction = text(data, "introduction")
        val tag = text(data, "tag")
        val entries = data["entries"]?.arrayValue ?: throw IllegalStateException("获奖作品数据格式不正确")
        return AwardResults(
            edition,
            introduction,
            tag,
            entries.map { item ->
                val grade = text(item, "grade")
                // The prize name and reward come from the policy entry whose code equals the
                // grade. Without a match both are empty.
                val prize = policy?.prizes?.firstOrNull { it.code == grade }
                // The listing is parsed only when app is an object and available is not explicitly
                // false. appId falls back to that listing's id.
                val app = item["app"]?.takeIf { it.objectValue != null && item["available"]?.boolValue != false }?.let(::parseListing)
                CompetitionAward(
                    grade,
                    item["position"]?.intValue?.toInt() ?: 0,
                    app,
                    text(item, "appId").ifBlank { app?.id.orEmpty() },
                    prize?.name.orEmpty(),
                    prize?.reward.orEmpty(),
                )
            },
            policy,
        )
    }

    internal suspend fun gromoreAdConfig(): GroMoreAdConfig {
        // adPlatform() decides the query parameter and whether the extra iOS app-id check applies.
        val response = gateway.get("/api/public/ads/gromore/config?platform=${adPlatform()}")
        val config = GroMoreAdConfig.fromJson(requireSuccess(response, "广告配置读取失败").data)
        // On iOS the returned app id must equal one fixed string; otherwise the config counts as
        // not deployed.
        if (adPlatform() == "IOS") {
            require(config.appId == "GROMORE_IOS_APP_ID") { "iOS 广告配置尚未部署" }
        }
        return config
    }

    suspend fun mobileCapabilities(): MobileCapabilities {
        val response = gateway.get("/api/public/mobile-capabilities")
        // A 404 gives default capabilities. Each flag is true only when the server sends true.
        if (response.status == 404) return MobileCapabilities()
        val data = requireSuccess(response, "功能配置加载失败").data
        return MobileCapabilities(
            data["communityScore"]?.boolValue == true,
            data["communityPeriods"]?.boolValue == true,
        )
    }

    /**
     * Every field is text, empty when absent; nothing is validated here.
     */
    private fun parseAnnouncement(d: JsonValue): OfficialAnnouncement =
        OfficialAnnouncement(
            text(d, "id"),
            text(d, "title"),
            text(d, "content"),
            text(d, "contentHtml"),
            text(d, "level"),
            text(d, "publishAt"),
            text(d, "targetUrl"),
        )

    suspend fun announcements(page: Int = 0): List<OfficialAnnouncement> {
        // Negative pages become 0, and the page size is fixed at 20.
        val safePage = page.coerceAtLeast(0)
        val response = gateway.get("/api/public/announcements?page=$safePage&size=20")
        val rows = requireSuccess(response, "公告加载失败").data.arrayValue
            ?: throw IllegalStateException("公告数据格式不正确")
        return rows.map { parseAnnouncement(it) }
    }

    suspend fun announcement(id: String): OfficialAnnouncement {
        val response = gateway.get("/api/public/announcements/${id.encodeURLParameter()}")
        val data = requireSuccess(response, "公告加载失败").data
        val item = parseAnnouncement(data)
        // The announcement must echo the requested id.
        check(item.id == id) { "公告数据不匹配，请重试" }
        return item
    }

    /**
     * The default window is computed from the normalised metric when the caller gives none.
     */
    suspend fun listRankings(metric: String, days: Int = defaultRankingDays(metric.trim().uppercase()), size: Int = 50): List<AppListing> =
        rankingSnapshot(metric, days, size).items

    suspend fun fetchCategories(forceRefresh: Boolean = false): List<Category> =
        loadStoreCategories(forceRefresh)

    suspend fun rankingSnapshot(
        metric: String,
        days: Int,
        size: Int,
    ): RankingSnapshot {
        val normalizedMetric = metric.trim().uppercase()
        // Only six metrics are accepted, after trimming and upper-casing.
        if (normalizedMetric !in setOf("TRENDING", "DOWNLOAD", "LIKE", "DIRT", "NEW", "UPDATE")) {
            throw IllegalArgumentException("排行榜类型不正确")
        }
        // normalizedRankingDays adjusts the requested days for the metric, and that window is what
        // both requests send.
        val window = normalizedRankingDays(normalizedMetric, days)
        val query = "metric=$normalizedMetric&days=$window&size=${size.coerceIn(1, 50)}"
        val publicAggregate = gw.get("/api/apps/rankings/snapshot?$query")
        // A 404 means the snapshot endpoint is unavailable; fall back to the plain rankings endpoint.
        val contractReady = publicAggregate.status != 404
        // Without the snapshot endpoint, the 180-day window cannot be served and is refused.
        if (!contractReady && window == 180) throw IllegalStateException("半年榜尚未开放，请选择其他周期")
        val response = if (contractReady) publicAggregate else gw.get("/api/apps/rankings?$query")
        val data = requireSuccess(response, "排行榜加载失败").data
        val aggregateFrom = if (contractReady) data["from"]?.stringValue else null
        val aggregateUntil = if (contractReady) data["until"]?.stringValue else null
        // Only snapshot responses are checked against the requested window. The echoed days are
        // passed only when they are 0, 7, 30 or 180, otherwise null.
        if (contractReady) validateRankingWindow(
            normalizedMetric,
            window,
            data.text("metric"),
            data.publicWorkMetric("days").takeIf { it in setOf(0L, 7L, 30L, 180L) }?.toInt(),
            aggregateFrom,
            aggregateUntil,
            data.text("timeZone"),
        )
        // Snapshot responses keep entries under items, while the plain endpoint returns a bare
        // array.
        val items = (if (contractReady) data["items"] else data)?.arrayValue
        val entries = withContext(Dispatchers.Default) { rankingSnapshotRanked(this@PlatformApi, items) }
        // Entries are validated against the metric and the aggregate end time, which is null on
        // the plain endpoint.
        validateRankingEntries(entries, normalizedMetric, aggregateUntil)
        return RankingSnapshot(entries, normalizedMetric, window, aggregateFrom, aggregateUntil)
    }

    suspend fun fetchCategoryTiers(): CategoryTierSnapshot {
        val response = gw.get("/api/apps/meta/category-tiers")
        return parseCategoryTiers(requireSuccess(response, "分类热度更新失败，请重试").data)
    }

    // Cached for five minutes. Tries the meta options endpoint first, then the store
    // categories endpoint, then the v1 categories endpoint.
    private suspend fun loadStoreCategories(forceRefresh: Boolean = false): List<Category> =
        storeCategoriesMutex.withLock {
            val cached = storeCategoriesCache
            val loadedAt = storeCategoriesLoadedAt
            // The cache is reused only when it exists, no refresh was forced and it is younger
            // than 300,000 ms. Example: a load 4 minutes ago is reused; one 6 minutes ago is
            // fetched again.
            if (cached != null && !forceRefresh && loadedAt != null &&
                loadedAt.elapsedNow().inWholeMilliseconds in 0L until 300_000L
            ) return@withLock cached

            val optionCategories = try {
                val data = requireSuccess(
                    gw.get("/api/apps/meta/options"),
                    "分类加载失败",
                ).data
                val counts = data["categoryCounts"]
                // Counts are looked up by category code. Negative or missing counts leave
                // workCount null.
                parseStoreCategories(data["categoryOptions"]?.arrayValue.orEmpty()).map { category ->
                    val count = counts?.get(category.code)?.intValue?.takeIf { it >= 0 }
                    category.copy(workCount = count)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure of the options source yields an empty list. An empty list, whether
                // from failure or from no options, moves on to the next source.
                emptyList()
            }.takeIf { it.isNotEmpty() }

            val categories = optionCategories ?: parseStoreCategories(
                try {
                    requireSuccess(
                        gw.get("/api/appstore/categories"),
                        "分类加载失败",
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The third endpoint is tried only if the second one threw. If it fails too,
                    // the exception leaves this method and the cache keeps its previous value.
                    requireSuccess(gw.get("/api/v1/categories"), "分类加载失败")
                }.data.arrayValue.orEmpty(),
            )
            // Cache and timestamp are set together inside the mutex.
            storeCategoriesCache = categories
            storeCategoriesLoadedAt = TimeSource.Monotonic.markNow()
            categories
        }

    private fun parseStoreCategories(nodes: List<JsonValue>): List<Category> =
        if (nodes.any { it["children"]?.arrayValue.orEmpty().isNotEmpty() }) {
            parseCategories(nodes)
        } else {
            nodes.mapNotNull { node ->
                val code = text(node, "code")
                val name = text(node, "name")
                if (code.isBlank() || name.isBlank()) return@mapNotNull null
                Category(
                    id = text(node, "id").ifBlank { code },
                    code = code,
                    name = name,
                    channel = text(node, "channel"),
                )
            }
        }

    /**
     * Depth-first: each node is followed by its children, which carry its id and code as parent. A
     * blank id falls back to the code.
     */
    private fun parseCategories(
        nodes: List<JsonValue>,
        parentId: String = "",
        parentCode: String = "",
    ): List<Category> = nodes.flatMap { node ->
        val code = text(node, "code")
        val id = text(node, "id").ifBlank { code }
        // A node without code or id is dropped together with all its children.
        if (code.isBlank() && id.isBlank()) return@flatMap emptyList()
        val category = Category(
            id = id,
            code = code,
            name = text(node, "name"),
            parentId = parentId,
            parentCode = parentCode,
        )
        listOf(category) + parseCategories(node["children"]?.arrayValue.orEmpty(), category.id, category.code)
    }

    internal suspend fun searchCreators(query: String = "", page: Int = 0): ProfilePage<SearchCreator> {
        val response = gw.get(
            "/api/public/search?types=CREATOR&q=${query.encodeURLParameter()}&page=${page.coerceIn(0, 50)}&size=20",
        )
        return parseSearchCreators(
            requireSuccess(response, "创作者加载失败").data,
            ::absUrl,
        )
    }

    suspend fun searchStore(
        q: String,
        page: Int = 1,
        size: Int = 20,
        onlineOnly: Boolean = true,
    ) = listStore(
        page = page,
        size = size,
        sort = "hot",
        categoryId = null,
        q = q,
        onlineOnly = onlineOnly,
    )

    suspend fun listingDetailJson(id: String): JsonValue {
        val requestVersion = authStore.accountVersion
        // When a session exists, runtimeCredential runs first so an expired token is refreshed
        // under the lock. It throws AUTH_SESSION_EXPIRED if that session can no longer be used.
        authStore.accountSession.value?.let { runtimeCredential(it) }
        // The account may have changed while the runtime credential was being issued.
        if (requestVersion != authStore.accountVersion) {
            throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        }
        return requireSuccess(authGet("/api/apps/${id.encodeURLParameter()}"), "作品详情加载失败").data
    }

    suspend fun listingDetail(id: String): AppDetail {
        val detailJson = listingDetailJson(id)
        val listing = withContext(Dispatchers.Default) {
            parseListing(detailJson)
        }
        // The description comes from the raw JSON; the author fields come from the parsed listing.
        return AppDetail(listing, detailJson.text("description"), listing.authorName, listing.authorAvatarUrl)
    }

    internal suspend fun listingSnapshot(id: String): AppListing? {
        val response = authGet("/api/apps/${id.encodeURLParameter()}/snapshot")
        // 404 and 405 mean no snapshot endpoint and give null. Otherwise the snapshot must be for
        // the requested id.
        if (response.status == 404 || response.status == 405) {
            return null
        }
        val snapshot = parseListing(requireSuccess(response, "作品状态同步失败").data)
        check(snapshot.id == id) { "作品统计对象不匹配，请重试" }
        return snapshot
    }

    internal suspend fun postSnapshot(id: String): CommunityPost? {
        val response = authGet("/api/community/posts/${id.encodeURLParameter()}/snapshot")
        // Same contract as listingSnapshot, for community posts.
        if (response.status == 404 || response.status == 405) {
            return null
        }
        val post = parseCommunityPost(requireSuccess(response, "帖子状态同步失败").data)
        check(post.id == id) { "帖子统计对象不匹配，请重试" }
        return post
    }

    internal suspend fun postActions(id: String): Pair<Boolean, Boolean> {
        val context = requireSuccess(
            authGet("/api/social/state?targetType=POST&targetId=${id.encodeURLParameter()}"),
            "互动状态加载失败",
        ).data
        // checkNotNull throws IllegalStateException when either flag is missing.
        val liked = checkNotNull(context.get("liked")?.boolValue)
        val favorited = checkNotNull(context.get("favorited")?.boolValue)
        return liked to favorited
    }

    suspend fun listingVersions(id: String): List<AppVersionRecord> {
        // Signed-in viewers get the authenticated request; anonymous viewers use the public one.
        val response = if (cred() != null) {
            authGet("/api/apps/${id.encodeURLParameter()}/versions")
        } else {
            gw.get("/api/apps/${id.encodeURLParameter()}/versions")
        }
        // The versions payload must be an array.
        val array = requireSuccess(response, "版本记录加载失败，请重试").data.arrayValue ?: error("版本记录格式异常")
        return array.map(::parseAppVersionRecord)
    }

    override suspend fun issueRunSession(id: String): ComplianceRunSession {
        // The journey context is captured before the request, and its headers go out as statistics
        // headers. Without a journey none are added.
        val journey = journeyContext.capture()
        val journeyHeaders = journey?.headers().orEmpty()
        val body = JsonValue.obj(emptyMap())
        return parseComplianceRunSession(
            requireComplianceSuccess(
                runtimeSessionPost(
                    path = "/api/apps/${id.encodeURLParameter()}/run-session?targetDevice=mobile",
                    body = body,
                    statisticsHeaders = journeyHeaders,
                ),
            ),
            ::absUrl,
        )
    }

    override suspend fun complianceStatus(): ComplianceStatus =
        parseComplianceStatus(requireComplianceSuccess(authGet("/api/compliance/status")))

    /**
     * The raw response goes to the parser without requireSuccess; the parser decides how to read
     * failures.
     */
    internal suspend fun guestIdentityStatus(): ComplianceIdentityStatus =
        parseGuestIdentityStatus(authGet("/api/compliance/status"))

    override suspend fun submitComplianceIdentity(input: ComplianceIdentityInput): ComplianceStatus {
        val response = authPost("/api/compliance/identity", input.body())
        return parseComplianceStatus(requireComplianceSuccess(response))
    }

    override suspend fun heartbeatComplianceSession(id: String): ComplianceHeartbeat {
        // Heartbeats use runtimeSessionPost, so an expired token is refreshed before the session
        // check.
        val response = runtimeSessionPost(
            "/api/compliance/sessions/${id.encodeURLParameter()}/heartbeat",
            JsonValue.obj(emptyMap()),
        )
        return parseComplianceHeartbeat(requireComplianceSuccess(response))
    }

    override suspend fun closeComplianceSession(id: String) {
        requireSuccess(
            runtimeSessionPost(
                "/api/compliance/sessions/${id.encodeURLParameter()}/close",
                JsonValue.obj(emptyMap()),
            ),
            "健康游戏会话关闭失败",
        )
    }

    fun parseListing(value: JsonValue): AppListing = listingWireMapper.parseListing(value)

    // In internal QA builds, public site URLs are routed through the configured gateway.
    private fun qaPublicUrl(url: String): String {
        if (!isInternalQaBuild) return url
        val parsed = runCatching { Url(url) }.getOrNull() ?: return url
        // Only https URLs on the two fixed hosts are rewritten. Everything else comes back
        // unchanged.
        if (
            !parsed.protocol.name.equals("https", ignoreCase = true) ||
            parsed.host.lowercase() !in setOf("gateway.example", "www.gateway.example")
        ) return url
        val path = parsed.encodedPath
        if (
            !path.startsWith("/api/public/assets/") &&
            !path.startsWith("/api/apps/") &&
            !isPublicWorkDownloadPath(path)
        ) return url
        return buildString {
            append(config.gw)
            append(path)
            parsed.encodedQuery.takeIf(String::isNotBlank)?.let {
                append('?')
                append(it)
            }
            parsed.encodedFragment.takeIf(String::isNotBlank)?.let {
                append('#')
                append(it)
            }
        }
    }

    /**
     * Example with gateway G: "" gives "", "/a.png" gives G/a.png, and "a.png" also gives G/a.png.
     * Absolute http(s) URLs pass through qaPublicUrl.
     */
    fun absUrl(u: String): String = when {
        u.isEmpty() -> ""
        u.startsWith("https://") || u.startsWith("http://") -> qaPublicUrl(u)
        u.startsWith("/") -> config.gw + u
        else -> config.gw + "/" + u
    }

    fun publicWorkDownloadUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        // A relative value must be a download path once query and fragment are stripped. Example:
        // "/api/apps/42/download?t=1" is accepted, "/api/apps/42/files" gives "".
        if (value.startsWith("/")) {
            val path = value.substringBefore('?').substringBefore('#')
            return if (isPublicWorkDownloadPath(path)) absUrl(value) else ""
        }
        val parsed = runCatching { Url(value) }.getOrNull() ?: return ""
        // An absolute value must use https and a download path.
        if (
            !parsed.protocol.name.equals("https", ignoreCase = true) ||
            !isPublicWorkDownloadPath(parsed.encodedPath)
        ) return ""
        val host = parsed.host.lowercase()
        // The host must be one of the two fixed hosts or the configured gateway's host. An
        // unparseable gateway host contributes null, which matches nothing.
        val trustedHosts = setOf(
            "gateway.example",
            "www.gateway.example",
            runCatching { Url(config.gw).host.lowercase() }.getOrNull(),
        )
        return if (host in trustedHosts) qaPublicUrl(value) else ""
    }

    private fun isPublicWorkDownloadPath(path: String): Boolean =
        PUBLIC_WORK_DOWNLOAD_PATH.matches(path)

    private fun parseAppVersionRecord(value: JsonValue): AppVersionRecord =
        listingWireMapper.parseAppVersionRecord(value)

    suspend fun requestApkDownload(id: String): String {
        // Requires a finished login.
        check(authStore.isLoggedIn() && !authStore.isLoginPending) { "请先登录后下载" }
        // The request goes through runtimeSessionPost.
        val data = requireSuccess(
            runtimeSessionPost(
                "/api/apps/${id.encodeURLParameter()}/download?source=false&platform=APK",
                JsonValue.obj(emptyMap()),
            ),
            "暂时无法下载，请重试",
        ).data
        // The server must label the file as APK.
        check(data.text("kind") == "APK") { "服务返回的文件不是 Android 安装包" }
        val url = data.text("url")
        val parsed = runCatching { Url(url) }.getOrNull()
        // The URL must be https with a host, no user info and no fragment, or it is rejected.
        check(
            parsed != null &&
                parsed.protocol.name == "https" &&
                parsed.host.isNotBlank() &&
                parsed.user == null &&
                parsed.password == null &&
                parsed.fragment.isEmpty(),
        ) { "下载地址无效，请重试" }
        return url
    }

    suspend fun recordWorkView(id: String): Long = stateSync.write {
        // Refused while a login is pending. The returned number is the server's viewCount.
        check(!authStore.isLoginPending) { "\u767b\u5f55\u5c1a\u672a\u5b8c\u6210" }
        val response = runtimeSessionPost(
            "/api/apps/${id.encodeURLParameter()}/view",
            JsonValue.obj(emptyMap()),
        )
        requireSuccess(response, "浏览记录暂未确认").data.workMetricCount("viewCount")
    }

    suspend fun workVotes(id: String): WorkVoteState =
        parseWorkVote(requireSuccess(
            authGet("/api/public/apps/${id.encodeURLParameter()}/votes"),
            "投票服务暂不可用",
        ).data)

    suspend fun voteWork(id: String, choice: String, active: Boolean = true): WorkVoteState {
        // Only GOLD and DIRT are valid choices; anything else throws IllegalArgumentException.
        require(choice == "GOLD" || choice == "DIRT")
        val response = authPut(
            "/api/apps/${id.encodeURLParameter()}/vote",
            JsonValue.obj(
                mapOf(
                    "choice" to JsonValue.str(choice),
                    "active" to JsonValue.bool(active),
                ),
            ),
        )
        val state = parseWorkVote(requireSuccess(response, "投票服务暂不可用").data)
        // Activating must leave the requested choice in place; deactivating must remove it.
        // Otherwise the result is unconfirmed.
        check(if (active) state.choice == choice else state.choice != choice) {
            "投票结果未确认，请刷新"
        }
        return state
    }

    suspend fun toggleLike(id: String, active: Boolean): ListingToggleResult {
        // A like is a GOLD vote. The returned result carries the gold count as likes and null
        // favourites.
        val state = voteWork(id, "GOLD", active)
        return ListingToggleResult(state.choice == "GOLD", state.goldCount, null)
    }
    suspend fun toggleFavorite(id: String, active: Boolean): ListingToggleResult =
        setWorkInteraction(id, "FAVORITE", active)

    private suspend fun setWorkInteraction(id: String, action: String, active: Boolean): ListingToggleResult {
        val body = JsonValue.obj(mapOf(
            "targetId" to JsonValue.str(id),
            "action" to JsonValue.str(action),
            "active" to JsonValue.Bool(active),
        ))
        val preferred = authPut("/api/apps/interactions", body)
        // Without PUT support, only post a toggle when the current state differs from the requested one.
        val response = if (preferred.status == 404 || preferred.status == 405) {
            // Compares with the current like or favourite flag; a POST is sent only when the state
            // must change.
            val actions = myActions(id)
            val current = if (action == "LIKE") actions.first else actions.second
            if (current != active) {
                authPost("/api/apps/interactions", JsonValue.obj((body.objectValue ?: emptyMap()) + ("targetType" to JsonValue.str("APP"))))
            } else {
                // Already in the requested state: the count is read from the work detail instead
                // of being changed.
                val detail = listingDetailJson(id)
                val metric = workMetricCount(detail, if (action == "LIKE") "likeCount" else "favoriteCount")
                return ListingToggleResult(active, if (action == "LIKE") metric else null, if (action == "FAVORITE") metric else null)
            }
        } else preferred
        val data = requireSuccess(response, "互动状态暂未确认，请重试").data
        // Whichever request was used, the server must acknowledge the requested state.
        val confirmed = data["active"]?.boolValue ?: throw IllegalStateException("互动回执不完整")
        if (confirmed != active) throw IllegalStateException("互动状态已变化，请刷新后重试")
        val metric = workMetricCount(data, "count")
        return ListingToggleResult(confirmed, if (action == "LIKE") metric else null, if (action == "FAVORITE") metric else null)
    }

    suspend fun myActions(id: String): Pair<Boolean, Boolean> {
        val data = requireSuccess(authGet("/api/social/state?targetType=APP&targetId=${id.encodeURLParameter()}"), "互动状态加载失败").data
        // Both flags must be present. The error names the first one missing.
        return data["liked"]?.boolValue?.let { liked ->
            data["favorited"]?.boolValue?.let { favorited -> liked to favorited }
        } ?: throw IllegalStateException(if (data["liked"]?.boolValue == null) "点赞状态回执不完整" else "收藏状态回执不完整")
    }

    suspend fun reviewStats(listingId: String): ReviewStats {
        // Loads one comment to read total. The rating is always 0.0.
        val value = workComments(listingId, 0, 1, WorkCommentOrder.LATEST)
        return ReviewStats(long(value, "total"), 0.0)
    }

    suspend fun listReviews(listingId: String, sort: String = "latest", filter: String = "all", page: Int = 1, size: Int = 10): ReviewPage {
        // Pages are 1-based for callers and 0-based internally. Example: page 3 with size 10 asks
        // for index 2, and the server's page 2 is reported back as page 3.
        val pageIndex = (page - 1).coerceAtLeast(0)
        val pageSize = size.coerceIn(1, 100)
        // hot selects HOT order; any other value selects LATEST.
        val root = workComments(listingId, pageIndex, pageSize, if (sort == "hot") WorkCommentOrder.HOT else WorkCommentOrder.LATEST)
        val rows = root["items"]?.arrayValue ?: root.arrayValue.orEmpty()
        val total = root["total"]?.intValue ?: rows.size.toLong()
        val currentPage = ((root["page"]?.intValue ?: pageIndex.toLong()) + 1L).toInt()
        val currentSize = (root["size"]?.intValue ?: size.toLong()).toInt()
        return ReviewPage(rows.map { parseReview(it, listingId) }, total, currentPage, currentSize)
    }

    suspend fun submitReview(listingId: String, rating: Int, content: String): AppReview {
        val created = submitWorkComment(listingId, content)
        // Built locally: only the id comes from the server. The author is the signed-in user and
        // the other fields are defaults.
        return AppReview(text(created, "id"), listingId, authStore.currentAuth()?.userId.orEmpty(), "", "", "", 0, content, "", 0L, false, false, "", 0, false)
    }

    suspend fun updateReview(reviewId: String, rating: Int, content: String): AppReview =
        throw UnsupportedOperationException("已提交评论不可直接编辑")

    /**
     * Returns false without a request; the reply and report members below behave the same way.
     */
    suspend fun deleteReview(reviewId: String): Boolean = false
    suspend fun toggleReviewLike(reviewId: String, active: Boolean): Boolean =
        toggleCommentLike(reviewId, active).first

    suspend fun reportReview(reviewId: String, reason: String): Boolean = false

    suspend fun listReviewReplies(reviewId: String): List<AppReviewReply> = emptyList()
    suspend fun submitReviewReply(reviewId: String, content: String, replyToReplyId: String? = null, replyToUserId: String? = null): AppReviewReply =
        throw UnsupportedOperationException("作品评论暂不支持楼中楼回复")
    suspend fun deleteReviewReply(reviewId: String, replyId: String): Boolean = false
    suspend fun toggleReplyLike(reviewId: String, replyId: String): Boolean = false
    suspend fun reportReply(reviewId: String, replyId: String, reason: String): Boolean = false

    private suspend fun workComments(listingId: String, page: Int, size: Int, order: WorkCommentOrder): JsonValue =
        sortedWorkCommentPage(page, size, order) { pageIndex, pageSize, pageOrder ->
            workComments(listingId, pageIndex, pageSize, pageOrder)
        }

    private suspend fun submitWorkComment(
        listingId: String,
        content: String,
        parentCommentId: String? = null,
        images: List<String> = emptyList(),
        mentionIds: List<String> = emptyList()
    ): JsonValue {
        val response = authPost(
            "/api/v1/works/${listingId.encodeURLParameter()}/comments",
            JsonValue.obj(
                buildMap<String, JsonValue> {
                    // Images and mention ids are always sent, possibly as empty arrays. The parent
                    // id is trimmed and left out when empty.
                    put("content", JsonValue.str(content))
                    put("images", JsonValue.arr(images.map { JsonValue.str(it) }))
                    put("mentionIds", JsonValue.arr(mentionIds.map { JsonValue.str(it) }))
                    parentCommentId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("parentCommentId", JsonValue.str(it)) }
                }
            ),
            mapOf("Idempotency-Key" to mobileIdempotencyKey("work-comment"))
        )
        return requireSuccess(response, "评论提交失败").data
    }

    suspend fun listBullets(
        listingId: String,
        page: Int = 1,
        size: Int = 50,
        order: WorkCommentOrder = WorkCommentOrder.MIXED
    ): BulletCommentPage {
        if (order == WorkCommentOrder.MIXED) {
            // MIXED is built by mixedBulletPage from pages of the other orders.
            return mixedBulletPage(page) { listBullets(listingId, page, size, it) }
        }
        // A 1-based page becomes a 0-based offset; the server's page number is converted back for
        // the result.
        val offset = (page - 1).coerceAtLeast(0)
        val data = workComments(listingId, offset, size, order)
        val items = (data["items"]?.arrayValue ?: data.arrayValue ?: emptyList()).map { parseBullet(it, listingId) }
        return BulletCommentPage(
            records = items,
            total = data["total"]?.intValue ?: items.size.toLong(),
            page = (data["page"]?.intValue ?: offset.toLong()).toInt() + 1,
            size = (data["size"]?.intValue ?: size.toLong()).toInt(),
            publicTotal = workMetricCount(data, "publicTotal")
        )
    }

    suspend fun submitBullet(
        listingId: String,
        content: String,
        parentCommentId: String? = null,
        images: List<String> = emptyList(),
        mentionIds: List<String> = emptyList()
    ): BulletComment {
        val version = authStore.accountVersion
        // Capability checks run only for features the comment uses. A missing capability throws
        // before anything is posted.
        if (images.isNotEmpty()) requireCommentImages()
        if (mentionIds.isNotEmpty()) requireCommentMentions()
        // Abort when the signed-in account changed while the checks were running.
        if (authStore.accountVersion != version) throw CancellationException("账号已切换")
        val data = submitWorkComment(listingId, content, parentCommentId, images, mentionIds)
        // Built mostly from the input: only id and moderation status come from the response, and
        // createdAt stays empty.
        return BulletComment(
            id = data.text("id"),
            listingId = listingId,
            userId = authStore.currentAuth()?.userId ?: "",
            username = "",
            nickname = "",
            avatarUrl = "",
            content = content,
            mineDeletable = true,
            isAuthor = false,
            createdAt = "",
            parentCommentId = parentCommentId.orEmpty(),
            moderationStatus = data.text("status"),
            images = images
        )
    }

    suspend fun deleteBullet(listingId: String, bulletId: String): Boolean {
        val response = authDelete("/api/v1/works/${listingId.trim().encodeURLParameter()}/comments/${bulletId.trim().encodeURLParameter()}")
        val data = requireSuccess(response, "评论删除失败").data
        // Deletion counts only when the server echoes the id and reports DELETED, compared without
        // case.
        return data.text("id") == bulletId && data.text("status").uppercase() == "DELETED"
    }

    private fun parseBullet(v: JsonValue, listingId: String) = BulletComment(
        id = v.text("public_id", "id"),
        listingId = listingId,
        userId = v.text("author_id", "authorId"),
        username = "",
        nickname = v.text("author"),
        avatarUrl = absUrl(v.text("author_avatar_url", "authorAvatarUrl")),
        content = v.text("content"),
        mineDeletable = isSameCommunityUser(authStore.currentAuth()?.userId, v.text("author_id", "authorId")),
        isAuthor = v.boolean("is_author", "isAuthor"),
        createdAt = displayTime(v.text("created_at", "createdAt")),
        createdAtRaw = v.text("created_at", "createdAt"),
        parentCommentId = v.text("parent_comment_id", "parentCommentId"),
        replyToNickname = v.text("reply_to_author", "replyToAuthor", "replyToNickname"),
        moderationStatus = commentPublicationStatus(v),
        likeCount = v.long("likeCount", "like_count"),
        likedByMe = v["likedByMe"]?.boolValue ?: v["liked_by_me"]?.boolValue,
        images = (v["images"]?.arrayValue.orEmpty()).mapNotNull { it.stringValue?.let(::absUrl) }
    )

    /**
     * Only id, author, content and time come from the payload, and ownership compares the author
     * with the signed-in user as parseBullet does; every other field is a fixed default.
     */
    private fun parseReview(v: JsonValue, listingId: String) = AppReview(
        id = v.text("public_id", "id"),
        listingId = listingId,
        userId = v.text("author_id", "authorId"),
        username = "",
        nickname = v.text("author"),
        avatarUrl = "",
        rating = 0,
        content = v.text("content"),
        version = "",
        replyCount = 0,
        mineEditable = isSameCommunityUser(authStore.currentAuth()?.userId, v.text("author_id", "authorId")),
        likedByMe = false,
        createdAt = displayTime(v.text("created_at", "createdAt")),
        likeCount = 0,
        isAuthor = false
    )

  private fun parseSocialProfile(v: JsonValue): UserSocialProfile {
    // Several key spellings are accepted for the follow flags. mutualCount is always 0.
    val followedByMe = v.boolean("is_following", "following", "followingByMe")
    val followsMe = v.boolean("is_followed_by", "followsMe")
    return UserSocialProfile(
      userId = v.text("id", "userId"),
      username = v.text("username"),
      nickname = v.text("displayName", "nickname"),
      avatarUrl = absUrl(v.text("avatar_url", "avatarUrl")),
      followingCount = v.long("followingCount", "following_count"),
      followerCount = v.long("followerCount", "follower_count"),
      mutualCount = 0L,
      followingByMe = followedByMe,
      followsMe = followsMe,
      // Mutual when the server says so, or when both follow flags are set.
      mutual = v.boolean("mutual") || followedByMe && followsMe,
      bio = v.text("bio"),
      bannerUrl = absUrl(v.text("banner_url", "bannerUrl")),
      workCount = v.long("work_count", "workCount"),
      postCount = v.long("post_count", "postCount"),
      creatorVerified = v.get("creatorVerified")?.boolValue == true
    )
  }

  suspend fun myLikes(): List<MyActionItem> = myActionList("likes")

  suspend fun myFavorites(): List<MyActionItem> = myActionList("favorites")

  suspend fun myLikedPosts(): List<CommunityPostSummary> = myPostActionList("likes")

  suspend fun myFavoritePosts(): List<CommunityPostSummary> = myPostActionList("favorites")

  suspend fun recordTaojinSession(sessionId: String) {
    // An empty PUT keyed by the session id; only envelope success is checked.
    val response = authPut("/api/me/taojin/sessions/${sessionId.encodeURLParameter()}", JsonValue.obj(emptyMap()))
    requireSuccess(response, "淘金游玩记录同步失败")
  }

  suspend fun myActivity(size: Int = 50): List<UserActivity> {
    // The size is clamped to 1..100, and a missing array gives an empty list.
    val response = authGet("/api/me/activity?size=${size.coerceIn(1, 100)}")
    return requireSuccess(response, "互动动态加载失败").data.arrayValue.orEmpty().map { v ->
      parseUserActivity(v)
    }
  }

  private fun parseUserActivity(v: JsonValue): UserActivity {
    return UserActivity(
      kind = v.text("kind"),
      action = v.text("action"),
      targetId = v.text("targetId", "target_id"),
      title = v.text("title").ifBlank { "内容" },
      createdAt = v.text("createdAt", "created_at"),
      href = v.text("href")
    )
  }

  private suspend fun myPostActionList(kind: String): List<CommunityPostSummary> {
    // Any kind other than favorites reads the liked-posts list.
    val path = if (kind == "favorites") "/api/me/favorites/posts" else "/api/me/likes/posts"
    val fallback = if (kind == "favorites") "收藏帖子加载失败" else "喜欢帖子加载失败"
    val response = authGet(path)
    val list = requireSuccess(response, fallback).data.arrayValue.orEmpty()
    return withContext(Dispatchers.Default) {
      myPostActionList(this@PlatformApi, list)
    }
  }

  private suspend fun myActionList(kind: String): List<MyActionItem> {
    // Unknown kinds return an empty list without a request.
    if (kind !in setOf("favorites", "likes")) return emptyList()
    val path = if (kind == "favorites") "/api/me/favorites/apps" else "/api/me/likes/apps"
    val response = authGet(path)
    val data = requireSuccess(response, if (kind == "favorites") "愿望单加载失败" else "喜欢列表加载失败").data
    val listings = withContext(Dispatchers.Default) {
      myActionListWorks(this@PlatformApi, data)
    }
    // Each parsed listing is reduced to the fields the list UI needs.
    return listings.map { item ->
      MyActionItem(
        listingId = item.id,
        title = item.title,
        summary = item.summary,
        iconUrl = item.iconUrl,
        coverUrl = item.coverUrl,
        likeCount = item.likes,
        favoriteCount = item.favorites,
        viewCount = item.views
      )
    }
  }

  /**
   * Returns an empty list without a request.
   */
  suspend fun communityCategories(): List<CommunityCategory> = emptyList()

    // This excerpt shows part of the PlatformApi class: the community post listing, which builds the
    // request URL, fetches a page, parses its categories and items, and looks up like states.
    // Members used here but declared in other parts of the class:
    //   fun cred(): String?
    //   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
    //   suspend fun authGet(path: String): GwResponse
    //   private fun parseCommunityCategory(v: JsonValue): CommunityCategory
    /**
     * 分页浏览社区内容。未指定 appId 时按 scope=exchange 拉取，且仅在「最热」排序时附带 days（0/7/30）；
     * 指定 appId 时按 scope=work + appId + postType 拉取。
     */
    suspend fun communityPosts(
        sort: CommunitySort = CommunitySort.HOT,
        category: String = "",
        query: String = "",
        cursor: String? = null,
        size: Int = 20,
        days: Int = 0,
        appId: String = "",
        postType: CommunityPostType = CommunityPostType.DISCUSSION,
        authorId: String = "",
        // 本请求未使用。
        exchangeSection: String? = null,
    ): CommunityPage<CommunityPostSummary> {
        // The cursor is a page index; non-numeric or missing cursors start at 0 and the size is
        // clamped to 1..50.
        val requestedPage = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val requestedSize = size.coerceIn(1, 50)
        // App 详情页直接按 appId 拉取该 App 的作品。
        val appScoped = appId.isNotBlank()
        var page = requestedPage
        var posts: List<CommunityPostSummary> = emptyList()
        var hasMoreResult = false
        var categories: List<CommunityCategory> = emptyList()
        // Pages whose posts are all filtered out are skipped while the server reports more. One
        // call can therefore issue several requests, and the cursor returned points past the last
        // page read.
        while (true) {
            var url = "/api/community/posts?sort=${sort.wireValue}&size=$requestedSize&page=$page"
            url += if (appScoped) "&scope=work&appId=${appId.encodeURLParameter()}&postType=${postType.name}"
                   else "&scope=exchange"
            if (!appScoped && sort == CommunitySort.HOT) {
                // The days window is validated only for the global hot feed and must be 0, 7 or
                // 30.
                require(days in setOf(0, 7, 30)) { "社区周期不正确" }
                url += "&days=$days"
            }
            if (query.isNotBlank()) {
                // 关键字去掉首尾空白并截断到 100 字符。
                url += "&q=${query.trim().take(100).encodeURLParameter()}"
            }
            // 作者筛选。
            if (authorId.isNotBlank()) {
                url += "&authorId=${authorId.encodeURLParameter()}"
            }
            // 已登录走 authGet；游客走公开的 gw.get。
            val res = if (cred() == null) gw.get(url) else authGet(url)
            val response = requireSuccess(res, "社区内容加载失败")
            val data = response.data
            categories = (data["facets"]?.get("categories")?.arrayValue ?: emptyList()).map(::parseCommunityCategory)
            val items = data["items"]?.arrayValue ?: data.arrayValue ?: emptyList()
            // 在 Default 调度器上解析本页条目。
            val parsed = withContext(Dispatchers.Default) {
                items.map { item ->
                    parseCommunityPostSummary(item)
                }
            }
            // 按 appId 拉取时，返回的条目必须都属于该 App 且类型匹配。
            if (appScoped && parsed.any { it.appId != appId || !postType.includes(it.postType) }) {
                throw IllegalStateException("作品社区数据暂未同步，请稍后重试")
            }
            // hasMore prefers the explicit flag in either spelling; otherwise a full page is read
            // as more available.
            hasMoreResult = data["hasMore"]?.boolValue ?: data["has_more"]?.boolValue ?: (items.size == requestedSize)
            // The global feed drops posts tied to an app. Author and category filters apply on
            // top, and a category matches by code or by name.
            val filtered = parsed.filter { summary ->
                (appScoped || summary.appId.isBlank()) &&
                    (authorId.isBlank() || isSameCommunityUser(summary.author.id, authorId)) &&
                    (category.isBlank() || summary.category.code == category || summary.category.name == category)
            }
            // 本页过滤后为空但还有更多时，继续拉下一页。
            if (filtered.isEmpty() && hasMoreResult) {
                page += 1
                continue
            }
            // 游客无点赞状态；已登录时批量查询点赞状态，查询失败则不标记。
            if (cred() == null) {
                posts = filtered.map { it.copy(likedByMe = false) }
                break
            }
            if (filtered.isEmpty()) {
                posts = filtered
                break
            }
            val states: JsonValue? = try {
                val statesUrl = "/api/community/posts/states?ids=" +
                    filtered.joinToString(",") { it.id.encodeURLParameter() }
                requireSuccess(authGet(statesUrl), "点赞状态加载失败").data
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // If the states call failed, likedByMe becomes null for every post instead of false.
            posts = filtered.map { it.copy(likedByMe = states?.get(it.id)?.boolValue) }
            break
        }
        return CommunityPage(
            items = posts,
            hasMore = hasMoreResult,
            nextCursor = if (hasMoreResult) (page + 1).toString() else null,
            categories = categories
        )
    }

    suspend fun communityPost(id: String): CommunityPost {
        val path = "/api/community/posts/${id.encodeURLParameter()}/snapshot"
        // Both the snapshot and the interaction state use credentials when signed in. Anonymous
        // viewers get both flags false without the second request.
        val authenticated = cred() != null
        val post = parseCommunityPost(
            requireSuccess(if (authenticated) authGet(path) else gw.get(path), "帖子详情加载失败").data,
        )
        // The snapshot must be for the requested id.
        if (post.id != id) throw IllegalStateException("帖子统计对象不匹配，请重试")
        if (!authenticated) return post.copy(liked = false, favorited = false)
        val interactionState = requireSuccess(
            authGet("/api/social/state?targetType=POST&targetId=${id.encodeURLParameter()}"),
            "帖子互动状态加载失败",
        ).data
        // Both interaction flags are required; a missing one is an error rather than false.
        val liked = interactionState["liked"]?.boolValue
            ?: throw RuntimeException("帖子点赞状态异常，请重试")
        val saved = interactionState["favorited"]?.boolValue
            ?: throw RuntimeException("帖子收藏状态异常，请重试")
        return post.copy(liked = liked, favorited = saved)
    }

    suspend fun toggleCommentLike(id: String, active: Boolean): Pair<Boolean, Long> {
        val v = setCommunityInteractionState(id, "COMMENT", "LIKE", active)
        // The returned state is the requested one; setCommunityInteractionState has already made
        // sure the server reported the same.
        return Pair(active, v.workMetricCount("count"))
    }

    suspend fun recordCommunityShare(id: String): Long = stateSync.write {
        // Refused while a login is pending. runtimeSessionPost lets anonymous views and shares
        // count as well.
        if (authStore.isLoginPending) throw IllegalStateException("登录尚未完成")
        val response = runtimeSessionPost("/api/community/posts/${id.encodeURLParameter()}/share", JsonValue.obj(emptyMap()))
        requireSuccess(response, "帖子分享统计暂未确认").data.workMetricCount("count")
    }

    suspend fun recordCommunityView(id: String): Long = stateSync.write {
        if (authStore.isLoginPending) throw IllegalStateException("登录尚未完成")
        val response = runtimeSessionPost("/api/community/posts/${id.encodeURLParameter()}/view", JsonValue.obj(emptyMap()))
        requireSuccess(response, "帖子浏览记录暂未确认").data.workMetricCount("viewCount")
    }

    suspend fun officialWorkGuide(workId: String): CommunityPost? {
        val response = gw.get("/api/community/works/${workId.encodeURLParameter()}/official-guide")
        // Any status other than 404 or 405 means the dedicated endpoint exists. Its post may be
        // JSON null for no guide, and must otherwise pass isOfficialGuide.
        if (response.status !in setOf(404, 405)) {
            val post = requireSuccess(response, "官方攻略加载失败").data["post"] ?: error("官方攻略数据异常")
            if (post.isNull) return null
            if (!post.isOfficialGuide(workId)) error("官方攻略数据异常")
            return parseCommunityPost(post)
        }
        // Without the dedicated endpoint, scan the work's guide posts page by page.
        var page = 0
        while (true) {
            val items = requireSuccess(
                gw.get("/api/community/posts?scope=work&appId=${workId.encodeURLParameter()}&postType=GUIDE&size=50&page=$page"),
                "官方攻略加载失败",
            ).data.arrayValue ?: error("官方攻略数据异常")
            // The first matching post on a page wins. A page shorter than 50 rows ends the scan
            // with null.
            items.firstOrNull { it.isOfficialGuide(workId) }?.let { return parseCommunityPost(it) }
            if (items.size < 50) return null
            page += 1
        }
    }

    private fun JsonValue.isOfficialGuide(workId: String): Boolean =
        text("appId") == workId && text("postType") == "GUIDE" && run {
            val formalType = text("formalType")
            if (formalType.isNotBlank()) formalType == "OFFICIAL_GUIDE"
            else text("sourceKey") == "guide:$workId" || (
                text("sourceKey").isBlank() && text("sourceVersionName").isNotBlank()
            )
        }

    private suspend fun setCommunityInteractionState(id: String, targetType: String, action: String, active: Boolean): JsonValue {
        // The same body goes to PUT and, if needed, to the POST fallback.
        val body = JsonValue.obj(mapOf("targetId" to JsonValue.str(id), "targetType" to JsonValue.str(targetType), "action" to JsonValue.str(action), "active" to JsonValue.Bool(active)))
        var response = authPut("/api/community/interactions", body)
        if (response.status == 404 || response.status == 405) {
            // The interaction route rejected PUT: read the current state first and
            // only send POST when it differs from the requested one.
            val stateResponse = authGet(
                "/api/social/state?targetType=${targetType}&targetId=${id.encodeURLParameter()}"
            )
            val stateData = requireSuccess(stateResponse, "互动状态未确认").data
            val field = if (action == "LIKE") "liked" else "favorited"
            val currentActive = stateData.get(field)?.boolValue
                ?: error("互动状态未确认")
            if (currentActive != active) {
                response = authPost("/api/community/interactions", body)
            } else if (targetType == "POST") {
                val snapshotResponse = authGet("/api/community/posts/${id.encodeURLParameter()}/snapshot")
                val snapshot = requireSuccess(snapshotResponse, "互动数量未确认").data
                workMetricCount(snapshot, if (action == "LIKE") "likeCount" else "favoriteCount")
                // checkNotNull fails when the snapshot lacks the count key.
                val count = checkNotNull(snapshot.get(if (action == "LIKE") "likeCount" else "favoriteCount"))
                return JsonValue.obj(
                    mapOf("active" to JsonValue.Bool(active), "count" to count)
                )
            } else {
                error("评论点赞状态已生效，请刷新确认数量")
            }
        }
        val data = requireSuccess(response, "社区互动失败").data
        // The server must report the requested state, or the change is treated as unconfirmed.
        if ((data.get("active")?.boolValue != active)) {
            error("互动状态未确认，请刷新重试")
        }
        // The result of this call is not used; the raw data is returned and callers read count
        // themselves.
        workMetricCount(data, "count")
        return data
    }

    suspend fun communityComments(
        id: String,
        cursor: String? = null,
        size: Int = 30
    ): CommunityPage<CommunityComment> {
        val path = "/api/comments?targetType=POST&targetId=${id.encodeURLParameter()}"
        // Signed-in users read the list through the authenticated route.
        val response = if (cred() != null) authGet(path) else gw.get(path)
        val data = requireSuccess(response, "帖子评论加载失败").data
        val array = data.get("items")?.arrayValue
            ?: data.arrayValue.orEmpty()
        // The whole comment list is fetched and ranked locally. The cursor is then an offset into
        // that list.
        val ordered = rankedCommentJson(array)
        // Example: 45 comments, no cursor, size 30 gives items 0..29 and cursor "30". The next
        // call gives 30..44 with no cursor. Out-of-range cursors are clamped to 0..45.
        val start = cursor?.toIntOrNull()?.coerceIn(0, ordered.size) ?: 0
        val pageSize = size.coerceIn(1, 100)
        val end = (start + pageSize).coerceAtMost(ordered.size)
        val items = ordered.subList(start, end).map(::parseCommunityComment)
        return CommunityPage(
            items = items,
            hasMore = end < ordered.size,
            nextCursor = if (end < ordered.size) end.toString() else null
        )
    }

    suspend fun createCommunityComment(
        postId: String,
        content: String,
        idempotencyKey: String,
        parentId: String? = null,
        images: List<String> = emptyList(),
        mentionIds: List<String> = emptyList()
    ): CommunitySubmission {
        // Capability checks run only for the features used, before any write.
        if (images.isNotEmpty()) requireCommentImages()
        if (mentionIds.isNotEmpty()) requireCommentMentions()
        // Replies name their parent comment; top-level comments omit parentId.
        val body = buildMap {
            put("targetId", JsonValue.str(postId))
            put("targetType", JsonValue.str("POST"))
            put("content", JsonValue.str(content))
            put("images", JsonValue.arr(images.map(JsonValue::str)))
            put("mentionIds", JsonValue.arr(mentionIds.map(JsonValue::str)))
            if (!parentId.isNullOrBlank()) put("parentId", JsonValue.str(parentId))
        }
        val response = authPost(
            "/api/comments",
            JsonValue.obj(body),
            mapOf("Idempotency-Key" to idempotencyKey.take(100))
        )
        return requireSuccess(response, "社区评论提交失败").data.let(::parseCommunitySubmission)
    }

    /**
     * Deletes a community post. The trimmed id and "DELETED" serve as fallbacks
     * when parsing the response.
     */
    suspend fun deleteCommunityPost(postId: String): CommunityDeletion {
        val id = postId.trim()
        // The id is trimmed first; a blank id fails before any request.
        require(id.isNotBlank()) { "帖子不存在" }
        val response = authDelete("/api/community/posts/${id.encodeURLParameter()}")
        return parseCommunityDeletion(
            value = requireSuccess(response, "帖子删除失败").data,
            expectedId = id,
            expectedStatus = "DELETED"
        )
    }

    // This file is one part of the PlatformApi class. It holds the community comment,
    // interaction, post parsing and post editing operations. Members used here but
    // declared elsewhere in the class:
    //
    //   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
    //   suspend fun authGet(path: String): GwResponse
    //   suspend fun authDelete(path: String, flag: Boolean = false): GwResponse
    //   fun absUrl(u: String): String
    //   private suspend fun setCommunityInteractionState(id: String, targetType: String, action: String, active: Boolean): JsonValue
    //   private fun communityImageUrls(v: JsonValue): List<String>
    // 删除社区评论
    suspend fun deleteCommunityComment(commentId: String): CommunityDeletion {
        val safeId = commentId.trim()
        require(safeId.isNotBlank()) { "评论不存在" }
        // Unlike post deletion, the response data is not inspected: envelope success alone yields
        // a DELETED result for the trimmed id.
        requireSuccess(authDelete("/api/comments/${safeId.encodeURLParameter()}"), "评论删除失败")
        return CommunityDeletion(id = safeId, status = "DELETED")
    }

    // 切换社区互动状态（点赞、收藏）
    suspend fun toggleCommunityInteraction(postId: String, kind: CommunityInteractionKind, active: Boolean): CommunityInteraction {
        // Goes through the PUT-or-POST logic of setCommunityInteractionState; the server has
        // confirmed the requested state by the time it returns.
        val data = setCommunityInteractionState(id = postId, targetType = "POST", action = kind.wireValue, active = active)
        val count = data.workMetricCount("count")
        // Only the counter and flag matching the kind are filled; the others stay null.
        return CommunityInteraction(
            kind = kind,
            active = active,
            likeCount = if (kind == CommunityInteractionKind.LIKE) count else null,
            favoriteCount = if (kind == CommunityInteractionKind.FAVORITE) count else null,
            liked = if (kind == CommunityInteractionKind.LIKE) active else null,
            favorited = if (kind == CommunityInteractionKind.FAVORITE) active else null,
        )
    }

    // 解析社区分类
    private fun JsonValue.parseCommunityCategory(): CommunityCategory {
        return CommunityCategory(
            code = text("code"),
            name = text("name"),
            description = text("description"),
            postCount = long("post_count", "postCount"),
        )
    }

    private fun JsonValue.parseCommunityAuthor(): CommunityAuthor {
        // A nested author object is preferred field by field. Each blank field falls back to the
        // flat authorId, authorName and authorAvatarUrl keys in either spelling.
        val author = this["author"] ?: JsonValue.Null
        return CommunityAuthor(
            id = author.text("id").ifBlank {
                text("authorId", "author_id")
            },
            nickname = author.text("displayName", "nickname").ifBlank {
                text("authorName", "author_name")
            },
            avatarUrl = absUrl(
                author.text("avatarUrl", "avatar_url").ifBlank {
                    text("authorAvatarUrl", "author_avatar_url")
                },
            ),
        )
    }

    private fun JsonValue.parseCommunityTags(): List<CommunityTag> {
        // Tags come from two sources, joined and not deduplicated: array entries (objects with a
        // name, or plain strings) and a comma-separated tags string. Example: tags "a, b" gives
        // two tags named a and b.
        return this["tags"]?.arrayValue.orEmpty()
            .mapNotNull { item ->
                (item.text("name").takeIf { it.isNotBlank() } ?: item.stringValue)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { CommunityTag(id = item.text("id"), name = it) }
            }
            .plus(
                text("tags").split(',').map { it.trim() }.filter { it.isNotBlank() }.map {
                    CommunityTag(name = it)
                },
            )
    }

    @JvmName("parseCommunityPostSummaryOf") internal fun parseCommunityPostSummary(v: JsonValue): CommunityPostSummary = v.parseCommunityPostSummary()
    @JvmName("parseCommunityPostOf") internal fun parseCommunityPost(v: JsonValue): CommunityPost = v.parseCommunityPost()
    @JvmName("parseCommunityCategoryOf") private fun parseCommunityCategory(v: JsonValue): CommunityCategory = v.parseCommunityCategory()
    @JvmName("parseCommunityAuthorOf") private fun parseCommunityAuthor(v: JsonValue): CommunityAuthor = v.parseCommunityAuthor()

    internal fun JsonValue.parseCommunityPostSummary(): CommunityPostSummary {
        // Without an excerpt, tags are stripped from the HTML, the text trimmed and the first 120
        // characters kept.
        val excerpt = text("excerpt").ifBlank {
            // HTML 正文摘录：去掉 HTML 标签后取前 120 个字符
            text("contentHtml").replace(Regex("<[^>]*>"), " ").trim().take(120)
        }
        return CommunityPostSummary(
            id = text("id"),
            title = text("title"),
            excerpt = excerpt,
            category = this["category"]?.takeIf { !it.isNull }?.parseCommunityCategory()
                ?: CommunityCategory(code = text("category"), name = text("category")),
            author = parseCommunityAuthor(),
            status = CommunityModerationStatus.fromWire(text("status", "moderation_status")),
            tags = parseCommunityTags(),
            createdAt = text("createdAt", "created_at").displayTime(),
            updatedAt = text("updatedAt", "updated_at").displayTime(),
            publishedAt = text("publishedAt", "published_at").displayTime(),
            viewCount = publicWorkMetric("viewCount", "view_count").takeIf { it >= 0L },
            likeCount = publicWorkMetric("likeCount", "like_count"),
            favoriteCount = publicWorkMetric("favoriteCount", "favorite_count"),
            commentCount = publicWorkMetric("commentCount", "comment_count"),
            shareCount = publicWorkMetric("shareCount", "share_count").takeIf { it >= 0L },
            thumbnailUrl = communityImageUrls(this).firstOrNull().orEmpty(),
            imageUrls = communityImageUrls(this),
            appId = text("appId"),
            postType = CommunityPostType.fromWire(text("postType")),
            exchangeSection = text("exchangeSection").ifBlank { "PLAYER" },
            workName = this["work"]?.text("name").orEmpty(),
            pinned = boolean("pinned"),
            formalType = communityFormalType(),
            badgeType = run {
                // An explicit formal type wins. Otherwise a GUIDE written by the work's own author
                // becomes OFFICIAL_GUIDE, and an UPDATE tied to an app becomes UPDATE_PREVIEW.
                val formalType = communityFormalType()
                if (formalType != "COMMUNITY") {
                    formalType
                } else if (text("postType") == "GUIDE" && text("authorId").isNotBlank() && text("authorId") == this["work"]?.text("authorId")) {
                    "OFFICIAL_GUIDE"
                } else {
                    if (text("postType") == "UPDATE" && text("appId").isNotBlank()) "UPDATE_PREVIEW" else "COMMUNITY"
                }
            },
            sourceVersionName = text("sourceVersionName"),
            contentRevision = this["contentRevision"]?.intValue,
            hasVideo = Regex("(?i)<video\\b").containsMatchIn(text("contentHtml")),
            likedByMe = this["likedByMe"]?.boolValue,
        )
    }

    /**
     * Example: appId 7 with postType GUIDE and sourceKey "guide:7" gives OFFICIAL_GUIDE. UPDATE
     * with version "1.2" and sourceKey "release:7:1.2" gives FORMAL_RELEASE. Without an appId the
     * result is always COMMUNITY unless formalType is set.
     */
    private fun JsonValue.communityFormalType(): String {
        val explicit = text("formalType")
        if (explicit.isNotBlank()) return explicit
        val appId = text("appId")
        if (appId.isBlank()) return "COMMUNITY"
        val sourceKey = text("sourceKey")
        val sourceVersionName = text("sourceVersionName")
        return when {
            text("postType") == "GUIDE" && (sourceKey == "guide:$appId" || sourceKey.isBlank() && sourceVersionName.isNotBlank()) ->
                "OFFICIAL_GUIDE"
            text("postType") == "UPDATE" && sourceVersionName.isNotBlank() &&
                (sourceKey == "release:$appId:$sourceVersionName" || sourceKey.isBlank()) ->
                "FORMAL_RELEASE"
            else -> "COMMUNITY"
        }
    }

    // 获取可编辑的社区帖子详情
    suspend fun editableCommunityPost(id: String, viewerId: String): CommunityPost {
        val data = requireSuccess(authGet("/api/community/posts/${id.encodeURLParameter()}/snapshot"), "帖子加载失败").data
        val post = data.parseCommunityPost()
        // The post must be the requested one and editable by the given viewer, according to
        // editableBy.
        check(post.id == id && post.editableBy(viewerId)) { "当前帖子不可编辑，请确认作者身份及审核状态" }
        // For a rejected or pending post with pending content, the pending title, HTML, excerpt,
        // cover and tags replace the published ones. The editor then shows what was last
        // submitted.
        val restored = if (data.text("pendingContentHtml").isNotBlank() &&
            post.moderationStatus in setOf("REJECTED", "PENDING_REVIEW")
        ) {
            post.copy(
                title = data["pendingTitle"]?.stringValue ?: post.title,
                content = data.text("pendingContentHtml"),
                excerpt = data["pendingExcerpt"]?.stringValue ?: post.excerpt,
                thumbnailUrl = data["pendingCoverUrl"]?.stringValue ?: post.thumbnailUrl,
                tags = data.text("pendingTags")
                    .split(',')
                    .filter { it.isNotBlank() }
                    .map { CommunityTag(name = it.trim()) },
            )
        } else post
        return restored
    }

    internal fun JsonValue.parseCommunityPost(): CommunityPost {
        // All shared fields come from the summary parse. Only content, format, the liked and
        // favourited flags, moderation status and the viewer permissions are read here.
        val summary = parseCommunityPostSummary()
        return CommunityPost(
            id = summary.id,
            title = summary.title,
            excerpt = summary.excerpt,
            content = text("contentHtml", "content"),
            format = text("format").ifBlank { "HTML" },
            category = summary.category,
            author = summary.author,
            status = summary.status,
            tags = summary.tags,
            createdAt = summary.createdAt,
            updatedAt = summary.updatedAt,
            publishedAt = summary.publishedAt,
            viewCount = summary.viewCount,
            likeCount = summary.likeCount,
            favoriteCount = summary.favoriteCount,
            commentCount = summary.commentCount,
            shareCount = summary.shareCount,
            thumbnailUrl = summary.thumbnailUrl,
            liked = boolean("liked"),
            favorited = boolean("favorited"),
            appId = summary.appId,
            postType = summary.postType,
            exchangeSection = summary.exchangeSection,
            workName = summary.workName,
            pinned = summary.pinned,
            formalType = summary.formalType,
            badgeType = summary.badgeType,
            sourceVersionName = summary.sourceVersionName,
            contentRevision = summary.contentRevision,
            moderationStatus = text("moderationStatus"),
            serverPostViewerCanEdit = this["viewerCanEdit"]?.let { boolean("viewerCanEdit") },
            serverPostViewerCanDelete = this["viewerCanDelete"]?.let { boolean("viewerCanDelete") },
        )
    }

    // This file shows part of the class PlatformApi. This part holds the community calls:
    // works lists, a work's details, following, pinning posts, my posts and the creator section check.
    // Members used here that are declared in other parts:
    //   fun cred(): String?
    //   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
    //   suspend fun authGet(path: String): GwResponse
    //   suspend fun authPut(path: String, value: JsonValue, map: Map<*, *>, flag: Boolean): GwResponse (map and flag have defaults)
    //   fun absUrl(u: String): String
    suspend fun communityWorks(
        query: String,
        page: Int,
        following: Boolean,
    ): CommunityPage<WorkCommunity> {
        val path = buildString {
            append(if (following) "/api/community/works/following" else "/api/community/works")
            append("?size=20&page=${page.coerceAtLeast(0)}")
            // The query is always sent, trimmed, cut to 100 characters and encoded, even when
            // empty. The page size is fixed at 20.
            append("&q=${query.trim().take(100).encodeURLParameter()}")
        }
        // The public list can be read without a login; the following list always needs one.
        val response = if (following || cred() != null) authGet(path) else gw.get(path)
        val rows = requireSuccess(response, "作品社区加载失败").data.arrayValue
            ?: error("作品社区数据异常，请重试")
        val items = rows.map { v -> parseWorkCommunity(v) }
        // A full page of 20 is read as more available.
        val hasMore = rows.size == 20
        return CommunityPage(items, hasMore, if (rows.size == 20) (page + 1).toString() else null)
    }

    private fun parseWorkCommunity(v: JsonValue): WorkCommunity =
        WorkCommunity(
            id = v.text("id"),
            name = v.text("name"),
            iconUrl = absUrl(v.text("iconUrl")),
            authorId = v.text("authorId"),
            description = v.text("shortDescription", "description"),
            authorIsAgent = v["authorIsAgent"]?.let { v.boolean("authorIsAgent") },
        )

    suspend fun workCommunity(id: String): WorkCommunity {
        val response = if (cred() != null) {
            authGet("/api/community/works/${id.encodeURLParameter()}")
        } else {
            gw.get("/api/community/works/${id.encodeURLParameter()}")
        }
        val data = requireSuccess(response, "作品社区加载失败").data
        val work = data["work"] ?: JsonValue.Null
        val community = parseWorkCommunity(work)
        // The nested work must be the requested one.
        if (community.id != id) error("作品社区数据异常，请重试")
        return community.copy(
            following = data.boolean("following"),
            followerCount = data.long("followerCount"),
            canPublishUpdate = data.boolean("canPublishUpdate"),
            counts = CommunityPostType.entries.associateWith { type -> data["counts"]?.long(type.name) ?: 0L },
        )
    }

    suspend fun followWorkCommunity(id: String, active: Boolean): Pair<Boolean, Long> {
        val data = requireSuccess(
            authPut("/api/community/works/${id.encodeURLParameter()}/follow", JsonValue.obj(mapOf("active" to JsonValue.bool(active)))),
            "关注社区失败",
        ).data
        // The acknowledged state is required; count is read as sent.
        val followingState = data["active"]?.boolValue
            ?: error("关注结果异常，请刷新确认")
        return followingState to data.long("count")
    }

    suspend fun pinCommunityPost(id: String, active: Boolean): Boolean {
        val pinned = requireSuccess(
            authPut("/api/community/posts/${id.encodeURLParameter()}/pin", JsonValue.obj(mapOf("active" to JsonValue.bool(active)))),
            "置顶失败",
        ).data["pinned"]?.boolValue
        // A missing pinned flag is treated as an unconfirmed result.
        return pinned ?: error("置顶结果异常，请刷新确认")
    }

    suspend fun myCommunityPosts(): List<CommunityPost> {
        val response = authGet("/api/community/posts/mine?size=100")
        val posts = requireSuccess(response, "我的帖子加载失败").data.arrayValue
            ?: throw IllegalArgumentException("帖子列表返回异常，请重试")
        // Posts are parsed concurrently on Dispatchers.Default, then ordered by the publishedAt
        // text, newest first by string order.
        return withContext(Dispatchers.Default) {
            posts.map { value ->
                async { parseCommunityPost(value) }
            }.awaitAll().sortedByDescending { it.publishedAt }
        }
    }

    private suspend fun requireCreatorExchangeSection() {
        // Every failure, from transport to a missing CREATOR section, becomes
        // IllegalStateException with the same message. Cancellation is rethrown unchanged.
        val response = try {
            gw.get("/api/community/sections")
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            throw IllegalStateException(CREATOR_SECTION_UNAVAILABLE_MESSAGE, throwable)
        }
        try {
            val sections = requireSuccess(response, CREATOR_SECTION_UNAVAILABLE_MESSAGE).data.arrayValue
                .orEmpty()
            if (sections.none { it.stringValue == "CREATOR" }) {
                throw IllegalStateException(CREATOR_SECTION_UNAVAILABLE_MESSAGE)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            throw IllegalStateException(CREATOR_SECTION_UNAVAILABLE_MESSAGE, throwable)
        }
    }

    suspend fun saveCommunityPost(
        payload: CommunityPostPayload,
        draft: Boolean,
        id: String,
        requestKey: String,
    ): CommunitySubmission {
        val body = JsonValue.obj(mapOf(
            "exchangeSection" to JsonValue.str(
                if (payload.appId.isBlank()) payload.exchangeSection else "PLAYER",
            ),
            "title" to JsonValue.str(payload.title.trim()),
            "excerpt" to JsonValue.str(payload.excerpt),
            "contentHtml" to JsonValue.str(payload.html),
            "editorSource" to JsonValue.str(""),
            "tags" to JsonValue.str(payload.tags.joinToString(",")),
            "coverUrl" to payload.coverUrl.takeIf { it.isNotBlank() }?.let { JsonValue.str(it) }.orNull(),
            "appId" to payload.appId.takeIf { it.isNotBlank() }?.let { JsonValue.str(it) }.orNull(),
            "postType" to JsonValue.str(payload.postType.name),
            "expectedContentRevision" to payload.expectedContentRevision?.let { JsonValue.int(it) }.orNull(),
        ))
        // Example: blank id with draft gives /api/community/posts/draft. Id "9" without draft
        // gives /api/community/posts/9. Creation uses POST and updates use PUT.
        val path = "/api/community/posts${if (id.isBlank()) "" else "/${id.encodeURLParameter()}"}${if (draft) "/draft" else ""}"
        // Any non-cancellation failure while sending becomes
        // CommunitySubmissionUnconfirmedException. The save may still have happened, and the same
        // request key can be reused.
        val response = try {
            if (id.isBlank()) authPost(path, body, mapOf("Idempotency-Key" to requestKey))
            else authPut(path, body, mapOf("Idempotency-Key" to requestKey))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            throw CommunitySubmissionUnconfirmedException()
        }
        // 5xx and 408 are also unconfirmed rather than failed.
        if (response.status >= 500 || response.status == 408) throw CommunitySubmissionUnconfirmedException()
        val data = requireSuccess(response, "帖子保存失败").data
        // A PENDING_REVIEW moderation status is shown as MANUAL_REVIEW.
        val parsed = parseCommunitySubmission(data).let { submission ->
            if (text(data, "moderationStatus") == "PENDING_REVIEW") submission.copy(status = CommunityModerationStatus.MANUAL_REVIEW) else submission
        }
        // The receipt must have an id, match the id being edited and have a known status. Drafts
        // must come back as DRAFT, while submissions must not be DRAFT or NOT_SUBMITTED.
        val plausible = parsed.id.isNotBlank() &&
            (id.isBlank() || parsed.id == id) &&
            parsed.status != CommunityModerationStatus.UNKNOWN &&
            if (draft) parsed.status == CommunityModerationStatus.DRAFT
            else parsed.status !in setOf(CommunityModerationStatus.DRAFT, CommunityModerationStatus.NOT_SUBMITTED)
        if (!plausible) throw CommunitySubmissionUnconfirmedException()
        return parsed
    }

    /**
     * Turns an absent value into JSON null so the key is still sent.
     */
    private fun JsonValue?.orNull(): JsonValue = this ?: JsonValue.Null

    internal suspend fun searchCommentMentions(query: String, page: Int): List<CommentMention> {
        // The mention capability is checked on every search before querying.
        requireCommentMentions()
        return requireSuccess(
            authGet("/api/comments/mention-candidates?q=${query.encodeURLParameter()}&page=$page"),
            "作者加载失败",
        ).data.arrayValue.orEmpty().map {
            // A level that is not an integer becomes 0.
            CommentMention(text(it, "id"), text(it, "username"), text(it, "name"), text(it, "avatar"), text(it, "level").toIntOrNull() ?: 0, text(it, "institutionTitle"))
        }
    }

    suspend fun requireCommentMentions() {
        // Only an explicit mentions == true allows mentions.
        check(requireSuccess(authGet("/api/comments/capabilities"), "当前服务尚未开放 @ 提醒，请稍后重试").data["mentions"]?.boolValue == true) {
            "当前服务尚未开放 @ 提醒，请稍后重试"
        }
    }

    suspend fun requireCommentImages(onProgress: (Int, String) -> Unit = { _, _ -> }) {
        // The capability check goes through retryMediaRequest, so timeouts and 5xx answers are
        // retried and reported through onProgress.
        val response = retryMediaRequest(onProgress) { authGet("/api/comments/capabilities") }
        check(requireSuccess(response, "当前服务尚未开放图片评论，请稍后重试").data["images"]?.boolValue == true) {
            "当前服务尚未开放图片评论，请稍后重试"
        }
    }

    suspend fun uploadCommentImage(transfer: CommentImageTransfer, onProgress: (Int, String) -> Unit): String {
        val file = transfer.file
        val version = authStore.accountVersion
        // A transfer bound to another account version cannot continue. Otherwise it is bound to
        // the current version before any work.
        if (transfer.accountVersion != null && transfer.accountVersion != version) {
            error("账号已切换，请移除后重新选择图片")
        }
        transfer.accountVersion = version
        onProgress(0, "正在确认图片功能")
        requireCommentImages(onProgress)
        if (authStore.accountVersion != version) throw CancellationException("账号已切换")
        require(file.mime.startsWith("image/")) { "评论仅支持图片" }
        val validation = validationError(file)
        if (validation != null) throw IllegalArgumentException(validation)
        // The transfer is checkpointed before uploading, and again once the asset id is known. An
        // interrupted upload can then resume with the same asset.
        transfer.checkpoint()
        return uploadCheckedMedia(
            file,
            if (transfer.transferred) transfer.assetId else "",
            false,
            { assetId ->
                transfer.assetId = assetId
                transfer.transferred = true
                transfer.checkpoint()
            },
            onProgress,
            transfer,
        )
    }

    suspend fun workMediaPreviewUrls(references: List<String>): Map<String, String> {
        // Preview URLs are requested for at most 50 distinct references.
        val response = authPost(
            "/api/assets/urls",
            JsonValue.obj(mapOf("objectKeys" to JsonValue.arr(references.distinct().take(50).map { JsonValue.str(it) }))),
        )
        // References whose value is missing or blank are left out, and the rest become absolute
        // URLs.
        return requireSuccess(response, "素材预览加载失败").data.objectValue.orEmpty().mapNotNull { (reference, value) ->
            value.stringValue?.takeIf { it.isNotBlank() }?.let { reference to absUrl(it) }
        }.toMap()
    }

    suspend fun uploadWorkMedia(
        file: CommunityMediaFile,
        purpose: String,
        onProgress: (Int, String) -> Unit,
    ): String {
        // Only five purposes are allowed. Videos may be up to 300 MiB and must have a video MIME
        // type; the others up to 20 MiB with an image MIME type.
        require(purpose in setOf("APP_ICON", "APP_COVER", "APP_SCREENSHOT", "APP_VIDEO", "APP_VIDEO_POSTER")) { "素材类型不正确" }
        val isVideo = purpose == "APP_VIDEO"
        require(file.size > 0 && file.size <= (if (isVideo) 300L else 20L) * 1024 * 1024 &&
            file.mime.startsWith(if (isVideo) "video/" else "image/")) { "请选择符合格式与大小限制的素材（图片 20 MB，视频 300 MB）" }
        return uploadCheckedMedia(file, "", false, onAsset = {}, onProgress = onProgress, workPurpose = purpose)
    }
    suspend fun uploadCommunityMedia(
        file: CommunityMediaFile,
        existingAssetId: String = "",
        onAsset: (String) -> Unit,
        onProgress: (Int, String) -> Unit,
    ): String {
        // Validation happens before anything is sent; existingAssetId lets the caller resume a
        // known asset.
        validationError(file)?.let { throw IllegalArgumentException(it) }
        return uploadCheckedMedia(file, existingAssetId, false, onAsset = onAsset, onProgress = onProgress)
    }

    /** Uploads a direct message attachment after validating it. */
    suspend fun uploadDirectMessageAttachment(
        file: CommunityMediaFile,
        existingAssetId: String = "",
        onAsset: (String) -> Unit,
    ): String {
        // The attachment is validated first, then uploaded as private-message media, which skips
        // the public content review.
        validateDirectMessageAttachment(file)?.let { throw IllegalArgumentException(it) }
        return uploadCheckedMedia(
            file,
            existingAssetId,
            privateMessage = true,
            onAsset = onAsset,
            onProgress = { _, _ -> },
        )
    }

  /**
   * Resumable media upload: recovers an earlier upload, authorises and sends the file,
   * then polls the asset until its checks finish. Public content additionally waits for
   * the content review and yields the media URL.
   */
  private suspend fun uploadCheckedMedia(
    file: CommunityMediaFile,
    existingAssetId: String,
    privateMessage: Boolean,
    onAsset: (String) -> Unit,
    onProgress: (Int, String) -> Unit,
    checkpoint: CommentImageTransfer? = null,
    workPurpose: String? = null,
  ): String {
    // The account version is recorded first, and checkSession after each network step cancels the
    // upload if the account changes.
    val version = authStore.accountVersion
    cred() ?: error("请先登录")
    var assetId = existingAssetId
    // Recovery: with no explicit asset id but a checkpointed one, completion is tried first.
    // Success resumes with that asset and skips the byte upload.
    if (assetId.isBlank() && checkpoint?.assetId?.isNotBlank() == true) {
      onProgress(100, "恢复上传记录中")
      val checkpointId = checkpoint!!.assetId
      val completed = retryMediaRequest(onProgress) { authPost("/api/assets/complete", JsonValue.obj(mapOf("assetId" to JsonValue.str(checkpointId)))) }
      checkSession(version)
      if (completed.ok) {
        assetId = checkpointId
        onAsset(assetId)
      } else {
        val message = completed.body["message"]?.stringValue.orEmpty()
        // A 400 saying the file never reached storage falls through to a fresh upload.
        if (completed.status != 400 || (!message.contains("请先上传文件") && !message.contains("OSS 中未找到已上传文件"))) requireSuccess(completed, "无法恢复上传记录")
      }
    }
    if (assetId.isBlank()) {
      // A checkpointed asset id is reused with the proxy-upload path instead of a new presign, so
      // the server-side asset is not duplicated.
      val authorization = checkpoint?.assetId?.takeUnless { it.isBlank() }?.let { checkpointId ->
        JsonValue.obj(
          mapOf(
            "assetId" to JsonValue.str(checkpointId),
            "uploadUrl" to JsonValue.str("/api/assets/proxy-upload/$checkpointId"),
            "method" to JsonValue.str("PUT"),
          ),
        )
      } ?: run {
        val response = retryMediaRequest(onProgress) {
          presignUpload(file, workPurpose, privateMessage)
        }
        requireSuccess(response, "媒体上传授权失败").data
      }
      checkSession(version)
      assetId = text(authorization, "assetId")
      val uploadUrl = text(authorization, "uploadUrl")
      val method = text(authorization, "method").ifBlank { "PUT" }
      // Authorisation must provide an asset id, an upload URL and PUT.
      if (assetId.isBlank() || uploadUrl.isBlank() || method != "PUT") error("媒体上传授权异常")
      // The asset id is persisted before the bytes are sent, so a crash during the transfer can
      // resume through the recovery path.
      checkpoint?.apply { this.assetId = assetId; this.checkpoint() }
      // Relative gateway paths are accepted, but protocol-relative "//" URLs are not. Absolute
      // URLs must be https without user info.
      val prefixed = uploadUrl.startsWith("/") && !uploadUrl.startsWith("//")
      val absoluteValid = runCatching { val parsed = Url(uploadUrl); parsed.protocol.name == "https" && parsed.user == null && parsed.password == null }.getOrDefault(false)
      if (!prefixed && !absoluteValid) error("上传地址无效")
      val headers = stringMap(authorization, "headers")
      val upload = retryMediaRequest(onProgress) { uploadMedia(prefixed, uploadUrl, file, headers, onProgress) }
      requireSuccess(upload, "媒体上传失败")
      checkSession(version)
      onAsset(assetId)
    }
    // Fresh uploads are confirmed once here. A caller-supplied asset id skips this and may confirm
    // later from the polling loop.
    if (existingAssetId.isBlank()) confirmUpload(onProgress, assetId, version)
    // Only a resumed asset may redo the upload confirmation, and only once.
    var confirmRetryUsed = existingAssetId.isBlank()
    var needsReview = false
    // Up to 120 polls, about 2 s apart while scanning, so roughly four minutes before giving up
    // with the file kept.
    for (attempt in 0 until 120) {
      checkSession(version)
      val record = try {
        val metadata = retryMediaRequest(onProgress) { uploadCheckedMediaAsset(this@PlatformApi, assetId) }
        requireSuccess(metadata, "无法查询文件处理进度").data
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        throw IllegalStateException("暂时无法确认文件处理进度，文件已保留，请稍后重试", e)
      }
      checkSession(version)
      when (text(record, "status").uppercase()) {
        "UPLOADED", "SCANNING", "SCAN_PENDING" -> {
          onProgress(100, "文件检查中")
          delay(2000)
        }

        "SCAN_FAILED" -> error("文件扫描服务暂时不可用，图片已保留，请稍后重试")
        "PENDING_UPLOAD", "MOCK_UPLOADED" ->
          if (confirmRetryUsed) error("上传确认尚未完成，文件已保留，请稍后重试") else {
            confirmRetryUsed = true
            confirmUpload(onProgress, assetId, version)
          }

        "BLOCKED" -> throw IllegalArgumentException(text(record, "rejectionReason").ifBlank { "文件安全检查未通过，请更换文件" })
        "SAFE", "APPROVED" -> {
          // Public content without a work purpose still has to pass the content review.
          if (!privateMessage && workPurpose == null) {
            needsReview = true
            break
          }
          val objectKey = text(record, "objectKey")
          if (objectKey.isBlank()) error("附件引用尚未就绪，请重试")
          return objectKey
        }

        else -> error("文件处理状态尚未确认，图片已保留，请稍后重试")
      }
    }
    if (!needsReview) error("文件仍在检查中，图片已保留，可稍后继续检查")
    onProgress(100, "内容审核中")
    // Review polling: up to 120 rounds. retryAfterSeconds is clamped to 2..30 s, and a missing or
    // zero value waits 5 s. Example: 60 gives 30 s and 1 gives 2 s.
    repeat(120) {
      checkSession(version)
      val result = retryMediaRequest(onProgress) { uploadCheckedMediaResult(this@PlatformApi, assetId) }
      val reviewData = requireSuccess(result, "媒体处理失败").data
      checkSession(version)
      // Statuses other than the three handled here keep polling.
      when (text(reviewData, "status")) {
        "APPROVED" -> return text(reviewData, "url").ifBlank { error("媒体地址尚未就绪，请重试") }.let { absUrl(it) }
        "REVIEW_REQUIRED" -> error("图片已上传，正在等待人工复核，可稍后查看结果")
        "BLOCKED" -> throw IllegalArgumentException(text(reviewData, "message").ifBlank { "媒体未通过内容审核，请更换文件" })
      }
      val seconds = long(reviewData, "retryAfterSeconds")
      delay(if (seconds > 0) seconds.coerceIn(2, 30) * 1000 else 5_000)
    }
    error("媒体仍在处理中，可稍后重试")
  }

    /**
     * Whole-string match: https followed by characters that are neither whitespace nor ')'.
     */
    private val communityImageUrlPattern = Regex("^https://[^\\s)]+$")
    /**
     * Case-insensitive img tag. Group 1 is the src value inside single or double quotes.
     */
    private val communityHtmlImagePattern = Regex("(?i)<img\\b[^>]*\\ssrc=['\"]([^'\"]+)['\"][^>]*>")
    /**
     * Markdown images with an https target only; group 1 is the URL.
     */
    private val communityMarkdownImagePattern = Regex("!\\[[^\\]]*]\\(((?:https://)[^)]+)\\)")

    /**
     * Called after each network step of an upload so that a switch to another account cancels the
     * flow.
     */
    private fun checkSession(generation: Long) {
        if (authStore.accountVersion != generation) throw CancellationException("账号已切换")
    }

    private suspend fun confirmUpload(
        onProgress: (Int, String) -> Unit,
        assetId: String,
        generation: Long,
    ) {
        onProgress(100, "确认上传中")
        try {
            // The retries cover timeouts and 5xx answers of the confirm call. Only cancellation
            // escapes the catch, and the account check after it still applies.
            val confirmed = retryMediaRequest(onProgress) { confirmUpload(assetId) }
            requireSuccess(confirmed, "上传确认失败")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 确认失败不中断上传流程，只在账号切换时取消。
        }
        checkSession(generation)
    }

    private fun communityImageUrls(data: JsonValue): List<String> {
        val content = data.text("contentHtml", "content", "body", "markdown")
        val htmlImages = communityHtmlImagePattern.findAll(content).map { it.groupValues[1] }.toList()
        // Markdown images are considered only when the content has no HTML images.
        val images = htmlImages.ifEmpty { communityMarkdownImagePattern.findAll(content).map { it.groupValues[1] }.toList() }
        // Filtering comes before absUrl, so only absolute https URLs survive. Distinct runs after
        // unescaping, so "a?x=1&amp;y=2" and "a?x=1&y=2" collapse into one. At most three images
        // are kept.
        return images
            .filter { communityImageUrlPattern.matches(it) }
            .map { absUrl(it.replace("&amp;", "&")) }
            .distinct()
            .take(3)
    }

    /**
     * Ownership and author flags are fixed to false here. Likes default to 0 when absent, and
     * likedByMe stays null when neither key is present.
     */
    private fun parseCommunityComment(item: JsonValue): CommunityComment =
        CommunityComment(
            id = item.text("id"),
            content = item.text("content"),
            author = parseCommunityAuthor(item),
            status = CommunityModerationStatus.fromWire(item.text("status")),
            createdAt = displayTime(item.text("createdAt", "created_at")),
            parentId = item.text("parentId", "parent_id"),
            rootId = item.text("parentId", "rootId", "root_id"),
            replyToNickname = item.text("replyToName", "reply_to_nickname"),
            mineDeletable = false,
            isAuthor = false,
            images = item["images"]?.arrayValue.orEmpty().mapNotNull { it.stringValue?.let(::absUrl) },
            likeCount = item.long("likeCount", "like_count"),
            likedByMe = item["likedByMe"]?.boolValue ?: item["liked_by_me"]?.boolValue,
            createdAtRaw = item.text("createdAt", "created_at"),
        )

    private fun parseCommunitySubmission(data: JsonValue): CommunitySubmission =
        CommunitySubmission(
            id = data.text("id"),
            status = CommunityModerationStatus.fromWire(data.text("status")),
            riskScore = (data["riskScore"]?.intValue ?: data["risk_score"]?.intValue)?.toInt(),
            duplicate = data.boolean("duplicate"),
            contentRevision = data["contentRevision"]?.intValue,
        )

    suspend fun listSku(): List<SkuItem> {
        val response = gw.get("/api/public/membership/plans")
        val data = requireSuccess(response, "套餐加载失败").data
        // The id is the 1-based position in the server list, and the first plan is always marked
        // recommended.
        return data.arrayValue.orEmpty().mapIndexed { index, it ->
            val plan = it["plan"] ?: JsonValue.Null
            val version = it["version"] ?: JsonValue.Null
            val quota = it["entitlements"] ?: JsonValue.Null
            // The price is kept in cents and formatted with centsText, so 1,999 is shown as 19.99.
            // A missing currency means CNY.
            val priceCents = version.long("monthlyPriceCents", "monthly_price_cents")
            SkuItem(
                id = index + 1L,
                skuId = plan.text("code"),
                skuName = plan.text("name"),
                price = centsText(priceCents),
                tokenAmount = 0,
                badgeLabel = plan.text("badge"),
                featureIntro = plan.text("description"),
                recommended = index == 0,
                memberDays = version.long("trialDays", "trial_days").toInt(),
                grantType = "MEMBERSHIP",
                billingPeriod = "MONTHLY",
                sortOrder = plan.long("sortOrder", "sort_order").toInt(),
                currency = version.text("currency").ifBlank { "CNY" },
                cpuMillis = quota.long("maxServiceCpuMillicores").toInt(),
                memoryMb = quota.long("maxServiceMemoryMb").toInt(),
                storageGb = quota.long("maxOwnerStorageGb").toInt(),
                egressGb = quota.long("monthlyTrafficGb").toInt(),
            )
        }
    }

    /**
     * Returns null without a request.
     */
    suspend fun myReview(listingId: String): AppReview? = null

    /**
     * Built by guestDevices; current is true only for the device the server marks as this one.
     */
    data class GuestDevice(val id: String, val description: String, val current: Boolean)

    /**
     * Produced by guestPhoneOutcome. state is one of seven known values, and session is non-null
     * only for BOUND or SWITCHED and is always a non-guest login.
     */
    data class GuestPhoneOutcome(
        val state: String,
        val accountId: String,
        val session: PlatformAuthInfo?,
    )

    /**
     * Counts default to 0 when the server omits them. Each binding has a non-null bindingId.
     */
    data class IdentityAccounts(
        val guestCount: Int,
        val guestLimit: Int,
        val subjectMaskedName: String?,
        val subjectMaskedNumber: String?,
        val bindings: List<IdentityBinding>,
    )

    data class IdentityBinding(
        val bindingId: String,
        val accountId: String,
        val accountKind: String,
        val displayName: String?,
        val username: String?,
        val maskedName: String?,
        val current: Boolean,
    )

    /**
     * session is set when the server accepted a remembered device; otherwise developmentCode holds
     * the text of an SMS-dispatch response.
     */
    data class PhoneChallengeResult(
        val session: PlatformAuthInfo?,
        val developmentCode: String = "",
    )
}

/**
 * Shared message for every failure of the creator-section check.
 */
internal const val CREATOR_SECTION_UNAVAILABLE_MESSAGE = "创作者专区服务暂未就绪，请稍后重试"



/**
 * Exactly one non-empty path segment between /api/apps/ and /download. Example:
 * /api/apps/abc/download matches, /api/apps/a/b/download does not.
 */
private val PUBLIC_WORK_DOWNLOAD_PATH = Regex("^/api/apps/[^/]+/download$")

internal fun parseCreatorStudioSummary(v: JsonValue): CreatorStudioSummary = CreatorStudioSummary(
    works = v.long("works"),
    plays = v.long("plays"),
    likes = v.long("likes"),
    deployments = v.long("deployments"),
    pendingReview = v.long("pendingReview", "pending_review"),
    orders = v.long("orders"),
)

/**
 * Each field accepts several key spellings. Store channel and work type default to APP and H5 when
 * blank. Status values go through creatorStudioStatus.
 */
internal fun parseCreatorWork(v: JsonValue, absoluteUrl: (String) -> String = { it }): CreatorWork = CreatorWork(
    id = v.text("id"),
    title = v.text("title", "name"),
    description = v.text("description", "summary", "subtitle"),
    storeChannel = v.text("store_channel", "storeChannel", "target_device", "targetDevice").ifBlank { "APP" },
    categoryCode = v.text("category_code", "categoryCode", "category_id", "categoryId"),
    categoryName = v["category"]?.text("name").orEmpty().ifBlank {
        v.text("category", "category_name", "categoryName")
    },
    workType = v.text("work_type", "workType", "tech_stack", "techStack").ifBlank { "H5" },
    openSource = v.boolean("open_source", "openSource"),
    status = creatorStudioStatus(v.text("status")),
    playCount = v.long("runCount", "run_count", "play_count", "playCount"),
    likeCount = v.long("like_count", "likeCount"),
    favoriteCount = v.long("favorite_count", "favoriteCount"),
    coverUrl = absoluteUrl(v.text("release_cover_url", "cover_url", "coverUrl", "iconUrl", "cover_key", "coverKey")),
    latestReleaseId = v.long("latest_release_id", "latestReleaseId"),
    latestVersion = v.text("latest_version", "latestVersion"),
    latestReleaseStatus = creatorStudioStatus(
        v.text("latest_release_status", "latestReleaseStatus").ifBlank {
            v.text("status")
        }
    ),
    publishedVersion = v.text("published_version", "publishedVersion", "version"),
    auditJobStatus = creatorStudioStatus(v.text("audit_job_status", "auditJobStatus")),
    auditAssuranceLevel = v.text("assurance_level", "auditAssuranceLevel"),
    auditDecision = creatorStudioStatus(v.text("final_decision", "auditDecision")),
    auditReason = v.text("decision_reason", "audit_reason", "auditReason", "reject_reason", "rejectReason"),
    createdAt = v.text("created_at", "createdAt"),
    publishedAt = v.text("published_at", "publishedAt"),
)

// Known statuses are normalized with '-' mapped to '_'; anything else is only trimmed and upper-cased.
private fun creatorStudioStatus(raw: String): String {
    // Example: "pending-review" becomes PENDING_REVIEW. " in-progress " is not a known status, so
    // it becomes IN-PROGRESS, keeping its hyphen.
    val normalized = raw.trim().uppercase().replace('-', '_')
    return when {
        normalized == "PENDING_SCAN" -> "PENDING_SCAN"
        normalized == "PENDING_REVIEW" -> "PENDING_REVIEW"
        normalized == "OFFLINE" -> "OFFLINE"
        normalized == "SCANNING" -> "SCANNING"
        normalized == "PUBLISHED" -> "PUBLISHED"
        normalized == "DRAFT" -> "DRAFT"
        normalized == "REJECTED" -> "REJECTED"
        normalized == "INFECTED" -> "INFECTED"
        else -> raw.trim().uppercase()
    }
}

internal fun parseCreatorRelease(v: JsonValue, absoluteUrl: (String) -> String = { it }): CreatorRelease {
    // Only the first media entry that is both a COVER and APPROVED supplies the cover. Without
    // one, an empty string goes to absoluteUrl.
    val approvedCover = v["media"]?.arrayValue.orEmpty().firstOrNull {
        it.text("role") == "COVER" && it.text("status") == "APPROVED"
    }
    return CreatorRelease(
        releaseId = v.long("release_id", "releaseId", "id"),
        versionName = v.text("version_name", "versionName", "version"),
        releaseNotes = v.text("release_notes", "releaseNotes", "changelog"),
        status = creatorStudioStatus(v.text("status")),
        auditJobStatus = creatorStudioStatus(v.text("audit_job_status", "auditJobStatus")),
        auditAssuranceLevel = v.text("assurance_level", "auditAssuranceLevel"),
        auditDecision = creatorStudioStatus(v.text("final_decision", "finalDecision")),
        auditReason = v.text("decision_reason", "decisionReason"),
        createdAt = v.text("created_at", "createdAt"),
        decidedAt = v.text("decided_at", "decidedAt"),
        publishedAt = v.text("published_at", "publishedAt"),
        coverUrl = absoluteUrl(approvedCover?.text("url").orEmpty()),
        artifacts = v["artifacts"]?.arrayValue.orEmpty().map {
            CreatorReleaseArtifact(
                kind = it.text("artifact_kind", "kind"),
                versionName = it.text("version_name", "versionName"),
                status = creatorStudioStatus(it.text("status", "scan_status", "scanStatus")),
                fileSize = it.long("file_size", "fileSize", "size_bytes", "sizeBytes"),
                sha256 = it.text("sha256"),
            )
        },
    )
}

internal fun parseCreatorWorkAudit(v: JsonValue): CreatorWorkAudit {
    // A missing job becomes JSON null, so every job field falls back to its empty default.
    val job = v["job"] ?: JsonValue.Null
    return CreatorWorkAudit(
        jobId = job.text("id", "jobId"),
        releaseId = job.long("release_id", "releaseId"),
        status = creatorStudioStatus(job.text("status")),
        attempts = job.long("attempts").toInt(),
        lastError = job.text("last_error", "lastError"),
        policyVersion = job.text("policy_version", "policyVersion"),
        assuranceLevel = job.text("assurance_level", "assuranceLevel"),
        finalDecision = creatorStudioStatus(job.text("final_decision", "finalDecision")),
        decisionReason = job.text("decision_reason", "decisionReason"),
        completedAt = job.text("completed_at", "completedAt"),
        stages = v["stages"]?.arrayValue.orEmpty().map {
            CreatorAuditStage(
                attempt = it.long("attempt").toInt(),
                stage = it.text("stage"),
                status = creatorStudioStatus(it.text("status")),
                riskScore = it["risk_score"]?.intValue?.toInt(),
                engine = it.text("engine"),
                engineVersion = it.text("engine_version", "engineVersion"),
                receiptVerified = it.boolean("receipt_verified", "receiptVerified"),
                durationMs = it.long("duration_ms", "durationMs"),
                createdAt = it.text("created_at", "createdAt"),
            )
        },
    )
}

internal fun parseCreatorDeployment(v: JsonValue, absoluteUrl: (String) -> String = { it }): CreatorDeployment =
    CreatorDeployment(
        id = v.long("id"),
        workId = v.long("work_id", "workId"),
        releaseId = v.long("release_id", "releaseId"),
        pendingReleaseId = v.long("pending_release_id", "pendingReleaseId"),
        planCode = v.text("plan_code", "planCode"),
        status = creatorStudioStatus(v.text("status")),
        domain = v.text("domain"),
        runtimeUrl = absoluteUrl(v.text("runtime_launch_url", "runtimeUrl")),
        cpuMillis = v.long("cpu_millis", "cpuMillis").toInt(),
        memoryMb = v.long("memory_mb", "memoryMb").toInt(),
        storageGb = v.long("storage_gb", "storageGb").toInt(),
        entitlementId = v.long("entitlement_id", "entitlementId"),
        createdAt = v.text("created_at", "createdAt"),
        deployedVersion = v.text("deployed_version", "deployedVersion"),
        latestVersion = v.text("latest_version", "latestVersion"),
        updateAvailable = v.boolean("update_available", "updateAvailable"),
    )

private fun decimalText(value: JsonValue?): String {
    // A string is returned as is, then an integer, then a double. Integral doubles lose the
    // fraction: 12.0 gives "12" and 12.5 gives "12.5". A null value gives "0".
    value?.stringValue?.let { return it }
    value?.intValue?.let { return it.toString() }
    value?.doubleValue?.let { number ->
        return if (number % 1.0 == 0.0) number.toLong().toString() else number.toString()
    }
    return "0"
}

/**
 * Example: 1,999 gives "19.99", 5 gives "0.05" and -250 gives "-2.50". Zero gives "0" without
 * decimals.
 */
private fun centsText(cents: Long): String {
    if (cents == 0L) return "0"
    val value = kotlin.math.abs(cents)
    val sign = if (cents < 0L) "-" else ""
    return "$sign${value / 100}.${(value % 100).toString().padStart(2, '0')}"
}

/**
 * Blank text becomes JSON null. updateProfile relies on this to send clear-field values.
 */
private fun nullableString(value: String): JsonValue = if (value.isBlank()) JsonValue.Null else JsonValue.str(value)

internal fun parseCommunityDeletion(value: JsonValue, expectedId: String, expectedStatus: String): CommunityDeletion {
    // The id may arrive as a string or an integer. The status is trimmed and upper-cased before
    // both must equal the expected values.
    val id = value["id"]?.stringValue ?: value["id"]?.intValue?.toString().orEmpty()
    val status = value["status"]?.stringValue.orEmpty().trim().uppercase()
    if (id != expectedId || status != expectedStatus) {
        throw RuntimeException("删除结果暂时无法确认，请刷新后重试")
    }
    return CommunityDeletion(id, status)
}

internal fun String.displayTime(): String = formatContentTime(this)

@JvmName("displayTimeOf") internal fun displayTime(value: String): String = value.displayTime()

internal fun parseAccountDeletionStatus(value: JsonValue): String {
    val status = value["status"]?.stringValue.orEmpty()
    // The id must be non-blank and the status PROCESSING or COMPLETED. Anything else tells the
    // user the deletion is unconfirmed.
    if (value["id"]?.stringValue.isNullOrBlank() || status !in setOf("PROCESSING", "COMPLETED")) {
        throw RuntimeException("服务端尚未确认永久注销，请勿重复操作，请查询账号状态")
    }
    return status
}

private fun mobileIdempotencyKey(scope: String): String {
    // Twelve random hex digits. The key has the form scope-epochMillis-nonce, for example
    // work-comment-<millis>-<12 hex digits>.
    val nonce = buildString(12) {
        repeat(12) { append(Random.nextInt(16).toString(16)) }
    }
    return "$scope-${nowEpochMillis()}-$nonce"
}

@JvmName("errorMessageOf") internal fun errorMessage(response: GwResponse, fallback: String): String = response.errorMessage(fallback)

/**
 * Same lookup order as requireSuccess, but without the title key.
 */
internal fun GwResponse.errorMessage(fallback: String): String =
    body["message"]?.stringValue
        ?: body["detail"]?.stringValue
        ?: body["error"]?.stringValue
        ?: fallback

// Retries timeouts, 408/429 and 5xx responses up to two times, waiting a little longer before each retry.
internal suspend fun retryMediaRequest(
    onProgress: (Int, String) -> Unit,
    operation: suspend () -> GwResponse,
): GwResponse {
    // Up to three attempts, with waits of 1 s and then 2 s between them.
    val delays = longArrayOf(1_000L, 2_000L)
    repeat(delays.size + 1) { attempt ->
        try {
            val response = operation()
            // Any status other than 408, 429 or 5xx is returned at once, including other 4xx
            // errors.
            if (response.status !in setOf(408, 429) && response.status < 500) return response
            // On the last attempt the failing response is returned, not an exception.
            if (attempt == delays.size) return response
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only I/O errors and Ktor request timeouts are retried; other exceptions, and a
            // failure on the last attempt, are rethrown.
            val retryable = cause is IOException || cause is HttpRequestTimeoutException
            if (!retryable || attempt == delays.size) throw cause
        }
        // Progress is reported as attempt n of 2 before each wait.
        onProgress(100, "连接暂时中断，正在重试（${attempt + 1}/${delays.size}）")
        delay(delays[attempt])
    }
    error("暂时无法连接，图片已保留，请稍后继续处理")
}
