package com.obrivex.android.platform

/** 已经校验过不变量的快照；stale 已合并服务端兜底和客户端补算。 */
data class CategoryTierSnapshot(
    val revision: String,
    val generatedAt: Long,
    val nextRefreshAt: Long,
    val serverTime: Long,
    val stale: Boolean,
    val channels: Map<String, List<CategoryTier>>,
)
