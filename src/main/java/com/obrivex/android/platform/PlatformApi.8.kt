package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

class PlatformApi(private val gw: GatewayClient) : ComplianceApi {
    suspend fun guestDeletionConfirm(challenge: String, confirmation: String) {
        val body = JsonValue.obj(mapOf("challenge" to JsonValue.str(challenge), "confirmation" to JsonValue.str(confirmation)))
        requireSuccess(authPost("/api/mobile/auth/guest/deletion/confirm", body), "注销结果未确认，请重试查询")
    }

    suspend fun guestDevices(): List<GuestDevice> {
        val response = authGet("/api/auth/sessions")
        val data = requireSuccess(response, "设备列表加载失败").data
        // A missing array gives an empty list, but one device without an id throws and fails the
        // whole list.
        return (data.arrayValue ?: emptyList()).map { device ->
            GuestDevice(
                device.get("id")?.stringValue ?: error("设备编号缺失"),
                device.get("userAgent")?.stringValue ?: "登录设备",
                device.get("current")?.boolValue == true,
            )
        }
    }

    suspend fun revokeGuestDevice(id: String) {
        // Encoding keeps an id with slashes or other reserved characters inside one path segment.
        requireSuccess(authDelete("/api/auth/sessions/${id.encodeURLParameter()}"), "设备撤销结果未确认，请刷新列表核对")
    }

    suspend fun guestDataExport(): String {
        val response = authGet("/api/me/data-export")
        return requireSuccess(response, "个人资料读取失败").data.serialized()
    }

    suspend fun identityAccounts(): IdentityAccounts {
        val d = requireSuccess(authGet("/api/mobile/me/identity/accounts"), "绑定账号加载失败").data
        return IdentityAccounts(
            guestCount = d.get("guestCount")?.intValue?.toInt() ?: 0,
            guestLimit = d.get("guestLimit")?.intValue?.toInt() ?: 0,
            subjectMaskedName = d.get("subjectMaskedName")?.stringValue,
            subjectMaskedNumber = d.get("subjectMaskedNumber")?.stringValue,
            list = (d.get("list")?.arrayValue ?: emptyList()).map {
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
        // developmentCode is optional, so the second value may be null.
        return d.text("challenge") to d.get("developmentCode")?.stringValue
    }

    suspend fun identityChallengeVerify(challenge: String, code: String): String {
        val body = JsonValue.obj(mapOf("challenge" to JsonValue.str(challenge), "code" to JsonValue.str(code)))
        val d = requireSuccess(authPost("/api/mobile/security/challenges/verify", body), "验证码校验失败").data
        return d.text("stepUpProof")
    }

    /**
     * The proof is the stepUpProof returned by identityChallengeVerify for this binding's
     * challenge.
     */
    suspend fun identityRevoke(bindingId: String, proof: String, idempotencyKey: String): String {
        val body = JsonValue.obj(mapOf("stepUpProof" to JsonValue.str(proof), "idempotencyKey" to JsonValue.str(idempotencyKey)))
        // A failure here leaves the outcome unknown, so the message asks the user to refresh and
        // check the list rather than retry blindly.
        val d = requireSuccess(authPost("/api/mobile/me/identity/bindings/${bindingId.encodeURLParameter()}/revoke", body), "解除结果未确认，请返回后刷新列表核对").data
        return d.text("state")
    }

    suspend fun guestChallenge(): Pair<String, Long> {
        // This goes through gw.post directly instead of authPost.
        val response = requireSuccess(gw.post("/api/mobile/auth/guest/challenge", JsonValue.obj(emptyMap())), "游客登录准备失败")
        val challenge = response.data.text("challenge")
        // An unparseable expiresAt gives 0 instead of failing the guest login.
        return challenge to (parseComplianceInstant(response.data.text("expiresAt")) ?: 0L)
    }
}
