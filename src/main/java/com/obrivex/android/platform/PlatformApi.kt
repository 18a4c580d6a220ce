package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.sync.Mutex
import kotlin.time.TimeMark

class PlatformApi(
    private val config: PlatformConfig,
    private val gw: GatewayClient,
    private val authStore: AuthStore
) : ComplianceApi {
    private val refreshMutex = Mutex()

    internal val journeyContext = ActivityJourneyContext(
        accountVersionValue = { authStore.getAccountVersion() },
        authPending = { authStore.isLoginPending() }
    )

    /**
     * This is volatile because the listing mapper reads it through its supplier without taking
     * storeCategoriesMutex. It is null until categories load.
     */
    @Volatile
    private var storeCategoriesCache: List<Category>? = null

    private var storeCategoriesLoadedAt: TimeMark? = null

    private val storeCategoriesMutex = Mutex()

    private val stateSync = StateSyncBarrier()

    private val followMutationMutex = Mutex()

    private val listingWireMapper = ListingWireMapper(
        categoryLookup = ::categoryName,
        formatDate = ::formatDate,
        assetUrl = ::platformAssetUrl,
        categories = { storeCategoriesCache },
    )

    private val communityHtmlImagePattern = Regex("""<img\b[^>]*?\bsrc\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)

    private val communityMarkdownImagePattern = Regex("""!\[[^\]]*]\(([^)\s]+)(?:\s+["'][^"']*["'])?\)""")

    private val communityImageUrlPattern = Regex("""(?i)https?://[^\s<>]+|/(?!/)[^\s<>]+""")

    private fun cred(): String = authStore.credential()

    override suspend fun runtimePurchase(appId: String, sessionId: String, orderId: String): RuntimePurchaseCheckout {
        val response = runtimeSessionPost("/api/cloud/runtime/commerce/checkout-view", JsonValue.obj(mapOf("appId" to JsonValue.str(appId), "sessionId" to JsonValue.str(sessionId), "orderId" to JsonValue.str(orderId))))
        requireSuccess(response, "暂时无法读取支付订单")
        return runtimePurchaseCheckout(response.data, appId, orderId)
    }

    internal suspend fun bindPushDevice(account: PushAccount, installationId: String, regId: String, provider: String = "VIVO") {
        // The account is checked once up front so a session that has already changed fails before
        // any request is built.
        if (!samePushSession(authStore.getPushSession().value, account)) throw IllegalStateException("登录账号已变化")
        val body = JsonValue.obj(mapOf("installationId" to JsonValue.str(installationId), "provider" to JsonValue.str(provider), "announcementsEnabled" to JsonValue.bool(true), "regId" to JsonValue.str(regId)))
        val response = accountRequest { credential ->
            if (!samePushSession(authStore.getPushSession().value, account)) throw IllegalStateException("登录账号已变化")
            gw.put("/api/me/push/devices", body, gw.auth(credential))
        }
        requireSuccess(response, "推送绑定失败")
    }

    internal suspend fun unbindPushDevice(account: PushAccount, installationId: String) {
        // This uses the credential stored in the given account, not the current one, so unbinding
        // still targets the account that did the binding after a logout or switch.
        val unbound = gw.delete("/api/me/push/devices/${installationId.encodeURLParameter()}", gw.auth(account.credential))
        // 401 and 403 are not treated as failures here.
        if (unbound.status != 401 && unbound.status != 403) requireSuccess(unbound, "推送解绑失败")
    }

    suspend fun reportForeground(visitor: String, session: String, type: String, page: String) {
        // While a login is pending, nothing is sent.
        if (authStore.isLoginPending()) return
        gw.post("/api/public/activity", JsonValue.obj(mapOf("visitorId" to JsonValue.str(visitor), "sessionId" to JsonValue.str(session), "eventId" to JsonValue.str(activityRandomId()), "type" to JsonValue.str(type), "page" to JsonValue.str(page), "platform" to JsonValue.str(activityClientPlatform()), "version" to JsonValue.str(activityClientVersion().take(32)))), gw.auth(cred()))
    }

    suspend fun reportJourney(visitor: String, session: String, type: String, page: String, stage: String, sequence: Long, endedAt: Long?, workId: String? = null, detailVersion: Int? = null, expectedAccountVersion: Long? = null) {
        if (authStore.isLoginPending()) return
        // Events captured under an earlier account version are dropped silently instead of being
        // sent under the current account.
        if (expectedAccountVersion != null && expectedAccountVersion != authStore.getAccountVersion()) return
        val fields = mutableMapOf<String, JsonValue>("visitorId" to JsonValue.str(visitor), "sessionId" to JsonValue.str(session), "eventId" to JsonValue.str(activityRandomId()), "type" to JsonValue.str(type), "page" to JsonValue.str(page), "stage" to JsonValue.str(stage), "sequence" to JsonValue.Num(sequence, true), "endedAt" to (endedAt?.let { JsonValue.Num(it, true) } ?: JsonValue.Null), "platform" to JsonValue.str(activityClientPlatform()), "version" to JsonValue.str(activityClientVersion().take(32)))
        // workId is sent only together with detailVersion, and it goes out as JSON null when
        // journeyWorkId yields null.
        if (detailVersion != null) { fields["detailVersion"] = JsonValue.Num(detailVersion.toLong(), true); fields["workId"] = journeyWorkId(workId)?.let(JsonValue::str) ?: JsonValue.Null }
        gw.post("/api/public/activity", JsonValue.obj(fields), gw.auth(cred()))
    }

    suspend fun reportAppOpen(visitor: String, event: String, page: String): Boolean {
        if (authStore.isLoginPending()) return false
        // The event string is used as both sessionId and eventId. The call returns true only when
        // the HTTP call succeeds, body.success is true and data.accepted is true.
        val res = gw.post("/api/public/activity", JsonValue.obj(mapOf("visitorId" to JsonValue.str(visitor), "sessionId" to JsonValue.str(event), "eventId" to JsonValue.str(event), "type" to JsonValue.str("APP_OPEN"), "surface" to JsonValue.str("APP"), "page" to JsonValue.str(page), "platform" to JsonValue.str(activityClientPlatform()), "version" to JsonValue.str(activityClientVersion().take(32)))), gw.auth(cred())); return res.ok && res.body["success"]?.boolValue == true && res.data["accepted"]?.boolValue == true
    }

}
