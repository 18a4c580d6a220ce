package com.obrivex.android.ui

import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.platform.PasswordSmsChallenge
import com.obrivex.android.runtime.AppRuntime

// 注销短信
internal suspend fun sendAccountDeletionSms(
    rt: AppRuntime,
    captcha: HumanCaptcha,
    captchaAnswer: String,
): PasswordSmsChallenge = rt.api.sendAccountDeletionSms(captcha, captchaAnswer)
