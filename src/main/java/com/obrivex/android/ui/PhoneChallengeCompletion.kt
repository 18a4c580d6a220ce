/*
 * Wraps one phone-challenge completion call as a suspend function object. It captures the phone,
 * captcha key, answer and remember-device flag, so the call can run later without arguments.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.runtime.AppRuntime

internal class PhoneChallengeCompletion(
    private val rt: AppRuntime,
    private val phone: String,
    private val captchaKey: String,
    private val captchaAnswer: String,
    private val rememberDevice: Boolean,
) : suspend () -> PlatformApi.PhoneChallengeResult {
    override suspend fun invoke(): PlatformApi.PhoneChallengeResult =
        rt.api.completePhoneChallenge(phone, captchaKey, captchaAnswer, rememberDevice)
}
