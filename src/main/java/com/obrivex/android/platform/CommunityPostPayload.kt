/*
 * Immutable value holding a community post's title, HTML body and excerpt, with defaulted tags,
 * cover, app id, type, revision and section.
 */
package com.obrivex.android.platform

data class CommunityPostPayload(
    val title: String,
    val html: String,
    val excerpt: String,
    val tags: List<String> = emptyList(),
    val coverUrl: String = "",
    val appId: String = "",
    val postType: CommunityPostType = CommunityPostType.DISCUSSION,
    val expectedContentRevision: Long? = null,
    /** 交换板块 key。 */
    val exchangeSection: String = "PLAYER",
)
