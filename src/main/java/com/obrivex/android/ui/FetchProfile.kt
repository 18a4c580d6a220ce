package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

// 用户资料
internal suspend fun fetchProfile(rt: AppRuntime) = rt.api.fetchProfile(false)
