package com.obrivex.android.ui

import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.runtime.AppRuntime

/**
 * Calls rt.api directly, with no account version check.
 */
internal suspend fun loadPasswordCaptcha(rt: AppRuntime): HumanCaptcha = rt.api.passwordCaptcha()

/** The password captcha's load as a request guard reads it. */
internal fun PasswordCaptchaLoader(rt: AppRuntime): suspend () -> HumanCaptcha = { loadPasswordCaptcha(rt) }
