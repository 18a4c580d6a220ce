package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

private fun readField20(state: MutableState<String>): String = state.value

private fun readFlag48(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag49(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readField27(state: MutableState<String>): String = state.value

private fun readFlag37(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag38(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readFlag45(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag46(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readFlag51(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag52(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readField30(state: MutableState<String>): String = state.value

private fun readFlag41(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag42(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readSentCaptchaKey(state: MutableState<String>): String = state.value

private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

private fun readField24(state: MutableState<String>): String = state.value

private fun readField12(state: MutableState<String>): String = state.value

private fun writeFlag17(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun onLoginClick(
  form: LoginForm,
  model: AppViewModel,
  submit: () -> Unit,
  phoneFormatError: MutableState<Boolean>,
) {
  // A click while the form is busy is ignored, so a request already in progress is not submitted
  // twice.
  if (form.busy) return
  // While the flag is still false and no initial password is needed, the first click only resets
  // the login and sets the flag. A later click reaches submit().
  if (!readFlag3(phoneFormatError) && !form.needsInitialPassword) {
    model.resetLogin()
    writeFlag4(phoneFormatError, true)
    return
  }
  submit()
}

// Sends the SMS code once per distinct phone/captcha key/code combination.
private fun sendValidatedCaptcha(
  smsCaptchaEnabled: Boolean,
  form: LoginForm,
  captchaReady: Boolean,
  captchaDraggedEnough: Boolean,
  phone: String,
  model: AppViewModel,
  phoneInputBlocked: MutableState<Boolean>,
  captchaSending: MutableState<Boolean>,
  sentCaptchaKey: MutableState<String>,
  captchaStartedFromFailure: MutableState<Boolean>,
  captchaCode: String,
) {
  if (!smsCaptchaEnabled || readFlag3(phoneInputBlocked) || readFlag41(captchaSending) || !form.smsCaptchaRequired) return
  // Nothing is sent until the captcha is ready, dragged far enough, not loading, has a non-blank
  // key and the code has exactly 6 characters.
  if (!captchaReady || !captchaDraggedEnough || form.captchaLoading || form.captchaKey.isBlank() || captchaCode.length != 6) return
  // For example, phone "p", key "k" and code "123456" give "p:k:123456".
  val attemptKey = "$phone:${form.captchaKey}:$captchaCode"
  if (readSentCaptchaKey(sentCaptchaKey) == attemptKey) return
  // The key is recorded before the request is made, so a repeated call with the same combination
  // returns early.
  setSentCaptchaKey(sentCaptchaKey, attemptKey)
  model.sendSmsCode(
    phone = phone,
    captchaKey = form.captchaKey,
    captchaCode = captchaCode,
    captchaStartedFromFailure = readFlag16(captchaStartedFromFailure),
  )
}
