package com.obrivex.android.ui

import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.platform.PasswordSmsChallenge
import com.obrivex.android.runtime.AppRuntime

// 密码短信
internal suspend fun sendPasswordSms(
    rt: AppRuntime,
    captcha: HumanCaptcha,
    captchaAnswer: String,
): PasswordSmsChallenge = rt.api.sendPasswordSms(captcha.challengeId, captchaAnswer)
