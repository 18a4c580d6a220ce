package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

class PlatformApi(internal val gw: GatewayClient) : ComplianceApi {
    suspend fun initializeLoginPassword(password: String) {
        val x = requireSuccess(authPut("/api/me/password/initial", JsonValue.obj(mapOf("newPassword" to JsonValue.str(password)))), "密码设置失败，请重试")
        // A success status alone is not enough. The returned hasPassword flag must be true, or the
        // caller gets an error and can retry.
        if (x.data["hasPassword"]?.boolValue != true) throw RuntimeException("密码尚未设置成功，请重试")
    }
    /**
     * The phone is masked only when it has at least 7 characters, so 13812345678 becomes
     * 138****5678 and shorter values become empty. Verification stays null when the data is
     * JsonValue.Null or not an object.
     */
    suspend fun accountSecurity(): AccountSecurity { val m=requireSuccess(authGet("/api/me"),"账号安全状态加载失败").data; val d=requireSuccess(authGet("/api/developer-verification"),"实名认证状态加载失败").data.takeUnless{it===JsonValue.Null||it.objectValue==null}; val phone=m.text("phone"); return AccountSecurity(phone.takeIf{it.length>=7}?.let{it.take(3)+"****"+it.takeLast(4)}.orEmpty(),m.boolean("hasPassword","has_password"),verification=d?.let(::parseIdentityVerificationPayload),source="PLATFORM_DEVELOPER_VERIFICATION") }
    /**
     * A blank challenge id or image is rejected here, so the caller never shows an unusable
     * captcha.
     */
    suspend fun passwordCaptcha(): HumanCaptcha { val p=requireSuccess(gw.get("/api/auth/captcha"),"图形验证码加载失败").data; val id=p.text("challengeId");val img=p.text("imageDataUrl");if(id.isBlank()||img.isBlank())throw RuntimeException("图形验证码返回异常");return HumanCaptcha(id,img) }
    /**
     * The captcha answer is trimmed and uppercased, so input that differs only in case or
     * surrounding spaces still matches.
     */
    suspend fun sendPasswordSms(challengeId: String, challengeAnswer: String): PasswordSmsChallenge { val d=requireSuccess(authPost("/api/me/password/sms/send",JsonValue.obj(mapOf("challengeId" to JsonValue.str(challengeId.trim()),"challengeAnswer" to JsonValue.str(challengeAnswer.trim().uppercase())))),"密码验证码发送失败").data; return PasswordSmsChallenge(d.text("requestId"),d.text("maskedPhone"),d.text("expiresAt"),d.text("developmentCode")) }
    /**
     * The SMS code is trimmed, but the new password is sent untouched so its spaces still count.
     */
    suspend fun changePassword(code: String, newPassword: String): PasswordChangeResult { val d=requireSuccess(authPut("/api/me/password",JsonValue.obj(mapOf("code" to JsonValue.str(code.trim()),"newPassword" to JsonValue.str(newPassword)))),"密码修改失败").data; return PasswordChangeResult(d.boolean("updated"),0,d.boolean("loginRequired","reauthenticationRequired")) }
    suspend fun sendAccountDeletionSms(captcha: HumanCaptcha, answer: String): PasswordSmsChallenge { val d=requireSuccess(authPost("/api/me/account-deletion/sms/send",JsonValue.obj(mapOf("challengeId" to JsonValue.str(captcha.challengeId),"challengeAnswer" to JsonValue.str(answer.trim().uppercase())))),"注销验证码发送失败").data; return PasswordSmsChallenge(d.text("requestId"),d.text("maskedPhone"),d.text("expiresAt")) }
    suspend fun deleteAccount(code: String, confirmation: String): String = parseAccountDeletionStatus(requireSuccess(authPost("/api/me/account-deletion",JsonValue.obj(mapOf("code" to JsonValue.str(code.trim()),"confirmation" to JsonValue.str(confirmation)))),"账号注销失败").data)
    /**
     * The ID number is trimmed and uppercased, while consent is sent exactly as given.
     */
    suspend fun submitIdentity(realName: String, idNumber: String, explicitConsent: Boolean): IdentityVerification = parseIdentityVerificationPayload(requireSuccess(authPost("/api/developer-verification",JsonValue.obj(mapOf("legalName" to JsonValue.str(realName.trim()),"identityNumber" to JsonValue.str(idNumber.trim().uppercase()),"agreementAccepted" to JsonValue.bool(explicitConsent)))),"实名认证提交失败").data)
}
