/*
 * Processes one realtime direct-message event, updating the caller's authenticated flag and
 * failure counter through shared Ref holders and scheduling a refresh tied to the session
 * generation.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.DirectMessageRealtimeEvent
import com.obrivex.android.platform.DirectMessageRealtimeState

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

internal suspend fun handleDirectRealtimeEvent(
    event: DirectMessageRealtimeEvent,
    sessionGeneration: Long,
    model: AppViewModel,
    authenticated: Ref.BooleanRef,
    failureCount: Ref.IntRef,
) {
    // Stops the realtime collection once the session changed or the app left the foreground
    if (sessionGeneration != model.directSessionGeneration || !model.directAppForeground) {
        // Coroutines treat this exception type as cancellation, so the collector stops instead of
        // failing.
        throw CancellationException("私信实时连接生命周期已结束")
    }
    when {
        event.type == "AUTHENTICATED" -> {
            authenticated.element = true
            failureCount.element = 0
            model._directRealtimeState.value = DirectMessageRealtimeState.Connected
            model.scheduleDirectMessageTruthRefresh(sessionGeneration)
        }
        // Message events before AUTHENTICATED are ignored.
        authenticated.element && event.type.startsWith("DIRECT_MESSAGE_") -> {
            model.scheduleDirectMessageTruthRefresh(sessionGeneration)
        }
    }
}
