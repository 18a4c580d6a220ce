package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

class PlatformApi internal constructor(
    internal val gw: GatewayClient,
    private val authStore: AuthStore,
) : ComplianceApi {

    suspend fun sendPhoneCode(
        phone: String,
        challengeId: String,
        challengeAnswer: String,
    ): String {
        // The challenge answer must be exactly six ASCII digits.
        require(challengeAnswer.matches(Regex("[0-9]{6}")) && challengeId.isNotBlank()) {
            "请输入 6 位图形验证码"
        }
        // Status 400 is checked before requireSuccess so that challenge rejections surface as
        // SmsDispatchRejected.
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
            // A success response without a requestId still counts as a failed send.
            if (data["requestId"]?.stringValue.orEmpty().isBlank()) {
                throw RuntimeException("验证码发送异常，请稍后重试")
            }
            data.text("developmentCode")
        }
    }

    suspend fun completePhoneChallenge(
        phone: String,
        challengeId: String,
        challengeAnswer: String,
        rememberDevice: Boolean,
    ): PhoneChallengeResult {
        require(challengeId.isNotBlank() && challengeAnswer.matches(Regex("[0-9]{6}"))) {
            "请输入 6 位图形验证码"
        }
        // The stored token is sent only when remembering is chosen; otherwise an empty string goes
        // out.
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
            // A remembered login only counts when the caller asked to remember the device.
            if (data["remembered"]?.boolValue == true) {
                check(rememberDevice) { "登录结果与免短信选择不一致" }
                // The session object is wrapped under "data" so parseLogin can read it like a
                // normal login response.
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
            // remembered=false with a requestId means an SMS was sent instead of logging in, so no
            // auth info is returned.
            if (data["remembered"]?.boolValue == false && data.text("requestId").isNotBlank()) {
                return PhoneChallengeResult(null, data.text("developmentCode"))
            }
            // Any other combination is treated as unconfirmed rather than guessed.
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
        return parseLogin(requireSuccess(response, "登录失败"))
    }

    suspend fun verifyPhoneLogin(
        phone: String,
        code: String,
        rememberDevice: Boolean = true,
    ): PlatformAuthInfo {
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
            rememberedLoginExpiresAtEpochMillis = 0L,
        )
    }

    suspend fun submitAccountAppeal(restriction: AccountRestriction, content: String) {
        val normalized = content.trim()
        // The 1..2000 length limit applies after trimming and counts UTF-16 chars.
        require(normalized.isNotEmpty() && normalized.length <= 2000) { "请填写1至2000字的申诉说明" }
        val appealToken = restriction.appealToken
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
        // The receipt must echo this suspension's id and a PENDING status, or the appeal is not
        // treated as filed.
        if (data["id"]?.stringValue != restriction.suspensionId || data["status"]?.stringValue != "PENDING") {
            throw IllegalStateException("申诉回执不匹配，请重新验证身份后核对")
        }
    }

    private fun parseLogin(response: GwResponse, existingRefresh: String = ""): PlatformAuthInfo {
        val data = response.data
        val accessToken = data["accessToken"]?.stringValue ?: data["token"]?.stringValue
            ?: throw RuntimeException("登录失败，请稍后重试")
        // A blank or missing refresh token falls back to existingRefresh, and because that
        // defaults to "" the check below then fails.
        val refreshToken = data["refreshToken"]?.stringValue?.takeIf { it.isNotBlank() }
            ?: existingRefresh
        // userId may arrive as a string or a number, and both are kept as text.
        val userId = data["userId"]?.stringValue
            ?: data["userId"]?.intValue?.toString()
            ?: ""
        check(accessToken.isNotBlank() && refreshToken.isNotBlank() && userId.isNotBlank()) {
            "登录信息不完整，请重试"
        }
        // Missing expiresIn defaults to 900 seconds, and anything outside 1..86400 is rejected;
        // for example, 900 gives an access-token expiry of now + 900000 ms.
        val expiresIn = data["expiresIn"]?.intValue ?: 900L
        check(expiresIn in 1..86_400) { "登录有效期异常，请重试" }
        val now = nowEpochMillis()
        return PlatformAuthInfo(
            accessToken = accessToken,
            userId = userId,
            authenticatedAtEpochMillis = now,
            refreshToken = refreshToken,
            accessTokenExpiresAtEpochMillis = now + expiresIn * 1000,
            rememberedLoginToken = data["rememberedLoginToken"]?.stringValue?.takeIf { it.isNotBlank() },
            rememberedLoginExpiresAtEpochMillis =
                parseComplianceInstant(data["rememberedLoginExpiresAt"]?.stringValue.orEmpty()) ?: 0L,
        )
    }

}
