package com.obrivex.android.ui

/** The login screen's view-model actions that the account impl functions don't cover. */

fun AppViewModel.clearError() {
    _login.value = _login.value.copy(error = null)
}

/** The phone step: a valid number gets the image captcha that the SMS code request needs. */
fun AppViewModel.submitPhoneLogin(phone: String, rememberDevice: Boolean) {
    if (_login.value.busy) return
    if (!normalizePhone(phone).matches(phonePattern)) {
        _login.value = _login.value.copy(error = "请输入正确的 11 位手机号")
        return
    }
    _login.value = _login.value.copy(smsCaptchaRequired = true, error = null)
    loadCaptcha()
}

/** Forgets the guest saved on this device; the guest entry is read again. */
fun AppViewModel.forgetGuest() {
    val rt = runtime ?: return
    if (_login.value.busy) return
    rt.authStore.clearGuestRecovery()
    _login.value = _login.value.copy(guestChallenge = "", guestExpiresAt = 0L, guestHasRecovery = false, guestRecoveryFailed = false)
    loadGuestLogin()
}

/** Drops a pending direct SMS result; the platform SMS path is used instead. */
fun AppViewModel.cancelDirectSmsTransaction() {
    _login.value = _login.value.copy(smsDirectResultAvailable = false)
}

/** Asks again for a pending direct SMS result: a device remembered for [phone] signs in at once. */
fun AppViewModel.waitForDirectSmsLogin(phone: String, rememberDevice: Boolean) {
    val rt = runtime ?: return
    runAuth { rt.api.rememberedPhoneLogin(normalizePhone(phone)) ?: error("短信验证码结果尚未就绪") }
}
