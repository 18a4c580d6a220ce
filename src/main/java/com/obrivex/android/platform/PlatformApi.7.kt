package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

// This file shows part 7 of 40 of the PlatformApi class. This part holds the guest
// login, phone binding, confirmation and deletion calls, and the parsing of a bound outcome.
// Members used here but declared in other parts:
//   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
//   suspend fun authPost(path: String, value: JsonValue, map: Map<String, JsonValue>? = null, z: Boolean = false): GwResponse
//   fun parseLogin(response: GwResponse, s: String? = null): PlatformAuthInfo
//   class GuestPhoneOutcome
class PlatformApi(
    internal val gw: GatewayClient,
    private val authStore: AuthStore
) : ComplianceApi {
    suspend fun guestLoginAvailable(): Boolean {
        val response = gw.get("/api/public/auth/capabilities")
        // A 404 means the capabilities endpoint is absent, so guest login is reported unavailable
        // instead of failing.
        if (response.status == 404) return false
        val data = requireSuccess(response, "登录方式加载失败").data
        // Guest login is offered if the server allows it outright, or if it allows recovery and
        // this device holds a recovery record.
        return data["guestLogin"]?.boolValue == true ||
            (data["guestRecovery"]?.boolValue == true && authStore.hasGuestRecoveryRecord())
    }

    suspend fun guestPhoneChallenge(): String {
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
        val response = gw.post(
            "/api/mobile/auth/guest/phone/status",
            JsonValue.obj(mapOf("operationToken" to JsonValue.str(operation))),
        )
        return guestPhoneOutcome(requireSuccess(response, "绑定状态查询失败"))
    }

    suspend fun guestPhoneCancel(operation: String) {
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
        // Any state outside this set fails rather than being treated as pending or done.
        require(state in setOf("PENDING", "READY_TO_BIND", "SWITCH_REQUIRED", "BOUND", "SWITCHED", "CANCELLED", "EXPIRED")) {
            "操作状态暂时无法识别，请查询结果或关闭后核对账号。"
        }
        val resolved = state == "BOUND" || state == "SWITCHED"
        val accountId = data.text("accountId")
        // BOUND and SWITCHED must name an account; other states may leave it blank.
        require(!resolved || accountId.isNotBlank()) { "操作结果缺少账号信息，请查询结果。" }
        // An explicit JSON null counts as no session.
        val session = data["session"]?.takeUnless { it is JsonValue.Null }
        if (session != null) {
            // A session is only accepted with BOUND or SWITCHED, and never for a guest account.
            require(resolved) { "操作尚未完成，不能使用返回的登录信息。" }
            require(session["accountKind"]?.stringValue != "GUEST") { "登录信息仍为游客，请重新核对。" }
        }
        // parseLogin reads a response envelope, so the bare session is wrapped under "data" and
        // keeps the original status.
        val info = session?.let { parseLogin(GwResponse(response.status, JsonValue.obj(mapOf("data" to it)))) }
            ?.also {
                // The session must belong to the account the server reported as bound; a mismatch
                // fails instead of signing in as someone else.
                require(it.userId == accountId) { "登录信息与已验证账号不一致，请重新核对。" }
            }
            ?.copy(access = "REGISTERED")
        return GuestPhoneOutcome(state, accountId, info)
    }

    suspend fun guestDeletionChallenge(): String {
        val token = authStore.guestRecoveryToken()
        val response = authPost(
            "/api/mobile/auth/guest/deletion/challenge",
            JsonValue.obj(mapOf("recoveryToken" to JsonValue.str(token.orEmpty()))),
        )
        return requireSuccess(response, "无法验证本机游客凭证").data.text("challenge")
    }

}
