package com.obrivex.android.ui

import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.runtime.AppRuntime

/**
 * Calls rt.api directly, with no account version check.
 */
internal suspend fun loadPasswordCaptcha(rt: AppRuntime): HumanCaptcha = rt.api.passwordCaptcha()
