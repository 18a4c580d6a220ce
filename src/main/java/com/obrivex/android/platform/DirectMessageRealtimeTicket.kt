/*
 * A realtime ticket with its expiry text and the websocket path to use.
 */
package com.obrivex.android.platform

data class DirectMessageRealtimeTicket(val ticket: String, val expiresAt: String, val websocketPath: String)
