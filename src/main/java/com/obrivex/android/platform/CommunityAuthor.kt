/*
 * Holds a community author's id, nickname and optional avatar URL.
 */
package com.obrivex.android.platform

data class CommunityAuthor(
    val id: String,
    val nickname: String,
    val avatarUrl: String = ""
)
