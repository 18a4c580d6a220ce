package com.obrivex.android.platform

/** User-facing error for a discovery contract mismatch. */
class DiscoveryContractException : IllegalStateException("筛选服务暂未更新，请稍后重试")
