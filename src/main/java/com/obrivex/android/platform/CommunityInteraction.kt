package com.obrivex.android.platform

/** 贴子点赞/收藏互动状态快照。 */
data class CommunityInteraction(
    val kind: CommunityInteractionKind,
    val active: Boolean,
    val likeCount: Long? = null,
    val favoriteCount: Long? = null,
    val liked: Boolean? = null,
    val favorited: Boolean? = null,
)
