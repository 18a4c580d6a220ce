/*
 * Outcome of reading one realtime frame: authentication status and an optional event.
 */
package com.obrivex.android.platform

data class DirectMessageRealtimeFrameResult(val authenticated: Boolean, val event: DirectMessageRealtimeEvent?)
