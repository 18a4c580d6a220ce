/*
 * Requests a login captcha from the runtime's API, passing smsCaptcha through and returning the
 * API's string pair as is.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

suspend inline fun loadCaptcha(runtime: AppRuntime, smsCaptcha: Boolean): Pair<String, String> =
    runtime.api.loginCaptcha(smsCaptcha)
