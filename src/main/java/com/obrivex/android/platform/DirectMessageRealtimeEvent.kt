/*
 * A realtime event whose conversation and message ids default to empty strings.
 */
package com.obrivex.android.platform

data class DirectMessageRealtimeEvent(
    val type: String,
    val conversationId: String = "",
    val messageId: String = "",
)
