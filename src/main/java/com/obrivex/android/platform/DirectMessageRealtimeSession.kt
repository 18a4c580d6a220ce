/*
 * Opens the direct-message WebSocket for a ticket and forwards parsed events to onEvent until the
 * socket stops delivering frames. An authentication-timeout job and a heartbeat watchdog run
 * beside the collection. The frame handler updates the shared authenticated flag and last-activity
 * time, and both jobs are cancelled once collection stops.
 */
package com.obrivex.android.platform

import io.ktor.http.encodeURLParameter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.collectDirectMessageRealtimeSession(
    ticket: DirectMessageRealtimeTicket,
    api: PlatformApi,
    onEvent: suspend (DirectMessageRealtimeEvent) -> Unit
) {
    // Rejects tickets for any other path, or with a blank ticket, before connecting.
    if (ticket.websocketPath != "/ws/messages" || ticket.ticket.isBlank()) {
        throw RuntimeException("私信实时连接票据无效")
    }
    // An https gateway becomes wss and an http gateway becomes ws; any other scheme throws.
    val origin = when {
        api.config.gw.startsWith("https://") -> "wss://" + api.config.gw.removePrefix("https://")
        api.config.gw.startsWith("http://") -> "ws://" + api.config.gw.removePrefix("http://")
        else -> throw RuntimeException("私信实时连接 Origin 无效")
    }
    val url = "$origin${ticket.websocketPath}?ticket=${ticket.ticket.encodeURLParameter()}"
    val authenticated = Ref.BooleanRef()
    val lastTransportActivityAt = Ref.LongRef().apply { element = nowEpochMillis() }
    val timeoutJob = launch { awaitAuthenticationTimeout(authenticated) }
    // Checks every 30 s that a frame arrived within the last 60 s.
    val heartbeatTimeoutJob = launch {
        while (true) {
            delay(30_000L)
            if (nowEpochMillis() - lastTransportActivityAt.element > 60_000L) {
                throw RuntimeException("私信实时连接心跳超时")
            }
        }
    }
    try {
        api.gw.collectWebSocketText(
            url, DEFAULT_WEB_ORIGIN,
            { frame -> handleRealtimeFrame(frame, authenticated, lastTransportActivityAt, timeoutJob, onEvent) }
        )
    } finally {
        // Cancels both watchdogs whether collection ends normally or throws.
        timeoutJob.cancel()
        heartbeatTimeoutJob.cancel()
    }
}
