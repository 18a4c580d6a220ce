/*
 * Identifies the other user by id, nickname and avatar URL.
 */
package com.obrivex.android.platform

data class DirectMessagePeer(
    val userId: String,
    val nickname: String,
    val avatarUrl: String,
)
