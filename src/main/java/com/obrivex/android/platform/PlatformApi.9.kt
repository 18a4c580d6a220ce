package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

class PlatformApi(
    internal val gw: GatewayClient,
    private val authStore: AuthStore,
) : ComplianceApi {
    suspend fun guestLegalVersions(): List<String> {
        val response = gw.get("/api/public/legal-documents")
        // Only documents that require consent are returned. A missing array gives an empty list.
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
        // These two codes raise GuestLoginFailure with the server's message, so callers can tell
        // them apart from a general login failure.
        if (response.code in setOf("GUEST_CHALLENGE_EXPIRED", "GUEST_RECOVERY_UNAVAILABLE")) {
            throw GuestLoginFailure(response.code!!, response.body["message"]?.stringValue ?: "游客登录未完成，请重试")
        }
        val data = requireSuccess(response, "游客登录未完成，请重试确认状态").data
        val session = data["session"] ?: error("游客登录响应不完整")
        // Wrapping the session as {"data": session} lets parseLogin read it like a normal login
        // response. The token and expiry are then replaced with the guest recovery token, where a
        // blank token becomes null and an unparseable expiry becomes 0.
        return parseLogin(GwResponse(response.status, JsonValue.obj(mapOf("data" to session)))).copy(
            method = "GUEST",
            token = data["recoveryToken"]?.stringValue?.ifBlank { null },
            expiresAt = parseComplianceInstant(data.text("recoveryExpiresAt")) ?: 0L,
        )
    }

    internal suspend fun carrierLoginConfig(platform: String): CarrierLoginConfig {
        require(platform in setOf("android", "ios"))
        val response = gw.get("/api/mobile/auth/carrier/config?platform=$platform")
        // A 404 means the feature is off, not that the request failed.
        if (response.status == 404) return CarrierLoginConfig(enabled = false, platform = platform, schemeCode = "", sdkInfo = "")
        if (!response.ok) throw IllegalStateException("本机号码登录暂不可用，请选择其他登录方式")
        val data = response.data
        check(data["platform"]?.stringValue == platform) { "本机号码登录配置不匹配" }
        val enabled = data["enabled"]?.boolValue ?: throw IllegalStateException("本机号码登录配置不完整")
        val schemeCode = data["schemeCode"]?.stringValue.orEmpty()
        val sdkInfo = data["sdkInfo"]?.stringValue.orEmpty()
        // Only an enabled config must carry a schemeCode and sdkInfo.
        if (enabled) check(schemeCode.isNotBlank() && sdkInfo.isNotBlank()) { "本机号码登录配置不完整" }
        return CarrierLoginConfig(enabled, platform, schemeCode, sdkInfo)
    }

    private fun carrierAttemptBody(attempt: CarrierLoginAttempt, token: String? = null): JsonValue = JsonValue.obj(
        buildMap {
            put("requestId", JsonValue.str(attempt.requestId))
            put("requestProof", JsonValue.str(attempt.requestProof))
            put("platform", JsonValue.str(attempt.platform))
            // Only the login call sends the token. The status query omits it.
            if (token != null) put("token", JsonValue.str(token))
        },
    )

    internal suspend fun loginByCarrier(attempt: CarrierLoginAttempt, token: String): PlatformAuthInfo {
        check(!authStore.isLoggedIn()) { "请先完成当前账号操作" }
        if (token.isBlank()) throw IllegalArgumentException("未取得本机号码授权，请选择其他登录方式")
        val response = gw.post("/api/mobile/auth/carrier/login", carrierAttemptBody(attempt, token))
        // Any non-ok reply leaves the outcome unknown, so the caller has to query
        // carrierLoginStatus with the same attempt.
        if (!response.ok) throw CarrierLoginUncertain()
        return parseLogin(response)
    }

    internal suspend fun carrierLoginStatus(attempt: CarrierLoginAttempt): CarrierLoginStatus {
        check(!authStore.isLoggedIn()) { "请先完成当前账号操作" }
        val response = gw.post("/api/mobile/auth/carrier/status", carrierAttemptBody(attempt))
        if (!response.ok) throw CarrierLoginUncertain()
        val data = response.data
        val state = data["state"]?.stringValue.orEmpty()
        // An unknown or missing state is rejected instead of being passed on.
        if (state !in setOf("SUCCEEDED", "PENDING", "NOT_FOUND", "FAILED")) throw IllegalStateException("登录结果尚未确认，请稍后查询")
        return CarrierLoginStatus(
            state = state,
            session = if (state == "SUCCEEDED") {
                // SUCCEEDED without a session, or with a JSON null one, counts as uncertain rather
                // than failed.
                val session = data["session"]?.takeUnless { it == JsonValue.Null } ?: throw CarrierLoginUncertain()
                parseLogin(GwResponse(response.status, JsonValue.obj(mapOf("data" to session))))
            } else null,
        )
    }

    suspend fun rememberedPhoneLogin(phone: String): PlatformAuthInfo? {
        val token = authStore.rememberedLoginToken() ?: return null
        val response = gw.post(
            "/api/mobile/auth/remembered/login",
            JsonValue.obj(mapOf("phone" to JsonValue.str(phone), "rememberedLoginToken" to JsonValue.str(token))),
        )
        if (response.status == 404) return null
        val data = requireSuccess(response, "设备登录检查失败，请重试").data
        // An explicit false means no remembered login. A missing or non-boolean value falls
        // through to the error below.
        if (data["remembered"]?.boolValue == false) return null
        if (data["remembered"]?.boolValue != true) throw IllegalStateException("设备登录检查返回异常，请重试")
        val sessionData = data["session"] ?: throw IllegalStateException("设备登录检查返回异常，请重试")
        return parseLogin(GwResponse(response.status, JsonValue.obj(mapOf("data" to sessionData))))
    }
}
