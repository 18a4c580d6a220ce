/*
 * Loads a password captcha through the request guard and passes onDone either the captcha or an
 * error message, with the other argument null.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.runtime.AppRuntime

internal class LoadPasswordCaptchaCoroutine(
  private val request: AccountRequestGuard.Request,
  private val rt: AppRuntime,
  private val onDone: (HumanCaptcha?, String?) -> Unit
) {
  suspend operator fun invoke() {
    // When read returns null, neither branch runs, so onDone is not called at all.
    request.read(PasswordCaptchaLoader(rt))
      ?.onSuccess { onDone(it, null) }
      ?.onFailure { throwable -> onDone(null, throwable.message ?: "图形验证码加载失败") }
  }
}
