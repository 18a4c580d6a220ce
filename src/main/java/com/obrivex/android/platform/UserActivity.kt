package com.obrivex.android.platform

/** 用户动态 */
data class UserActivity(
    val kind: String,
    val action: String,
    val targetId: String,
    val title: String,
    val createdAt: String,
    val href: String = "",
)
