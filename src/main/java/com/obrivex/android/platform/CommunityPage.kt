package com.obrivex.android.platform

/** A page of community items with its continuation cursor. */
data class CommunityPage<T>(
    val items: List<T>,
    val hasMore: Boolean,
    val nextCursor: String? = null,
    val categories: List<CommunityCategory> = emptyList(),
)
