package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

class PlatformApi : ComplianceApi {

    private suspend fun authPut(
        path: String, body: JsonValue,
        extra: Map<String, String> = emptyMap(), retried: Boolean = false
    ): GwResponse = stateSync.write {
        // The retry re-enters with retried = true, so resolveGuestGate can tell the repeated
        // request from the first attempt.
        accountRequest { token -> gw.put(path, body, gw.auth(token) + extra) }
    }.resolveGuestGate(retried) { authPut(path, body, extra, true) }

    /** Like [authPut] but sends a raw body with a custom content type, without the state-sync barrier. */
    private suspend fun authPutBytes(
        path: String, bytes: ByteArray, contentType: String,
        extra: Map<String, String> = emptyMap(), retried: Boolean = false
    ): GwResponse {
        return accountRequest { token ->
            gw.putBytes(path, bytes, contentType, gw.auth(token) + extra)
        }.resolveGuestGate(retried) { authPutBytes(path, bytes, contentType, extra, true) }
    }

    private suspend fun authDelete(path: String, retried: Boolean = false): GwResponse = stateSync.write {
        accountRequest { token -> gw.delete(path, gw.auth(token)) }
    }.resolveGuestGate(retried) { authDelete(path, true) }

    // 设备码登录不受支持：deviceStart 返回空结果，devicePoll 始终返回 unsupported 错误。
    suspend fun deviceStart(): DeviceStartResult =
        DeviceStartResult(
            deviceCode = "", userCode = "", verificationUri = "",
            expiresIn = 5
        )

    suspend fun devicePoll(deviceCode: String): DevicePollOutcome =
        DevicePollOutcome.Error("WOVAN_DEVICE_LOGIN_UNSUPPORTED")

    /** 登录页图形验证码。GET /api/auth/captcha（短信登录带 scene=SMS_LOGIN），
     *  返回 challengeId 与 imageDataUrl。 */
    suspend fun loginCaptcha(forSms: Boolean = false): Pair<String, String> {
        val path = if (forSms) "/api/auth/captcha?scene=SMS_LOGIN" else "/api/auth/captcha"
        val data = requireSuccess(gw.get(path), "图形验证码加载失败").data
        val challengeId = text(data, "challengeId")
        val image = text(data, "imageDataUrl")
        // A blank challengeId or an image that is not a data:image/ URL is rejected here, so
        // callers never receive a captcha they cannot show or answer.
        if (challengeId.isBlank() || !image.startsWith("data:image/")) {
            throw RuntimeException("图形验证码返回异常")
        }
        // 短信登录场景要求服务端返回 6 位图形码（answerLength == 6）。
        if (forSms) {
            val answerLength = data.get("answerLength")
            // A missing answerLength fails the same way as any value other than 6. Only SMS
            // captchas are checked; the plain login captcha accepts any length.
            if (answerLength == null || answerLength.intValue != 6L) {
                throw RuntimeException("线上验证服务尚未支持六位图形码，请等待服务更新后重试")
            }
        }
        // First is challengeId, second is the image data URL.
        return challengeId to image
    }

}
