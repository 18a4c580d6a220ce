package com.obrivex.android.platform

// 推送绑定的账号快照。
data class PushAccount(val userId: String, val revision: Long, val credential: String)
