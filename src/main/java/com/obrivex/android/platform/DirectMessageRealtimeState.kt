/*
 * The possible connection states of the direct-message realtime channel.
 */
package com.obrivex.android.platform

enum class DirectMessageRealtimeState {
    Disabled,
    Paused,
    Connecting,
    Connected,
    Fallback,
}
