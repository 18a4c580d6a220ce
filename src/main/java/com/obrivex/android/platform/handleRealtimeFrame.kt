/*
 * Handles one realtime frame: stamps its arrival time, parses it against the current
 * authentication state, stores the parsed state and forwards any event.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal suspend fun handleRealtimeFrame(
    frame: String,
    authenticated: Ref.BooleanRef,
    lastFrameAt: Ref.LongRef,
    authenticationTimeout: Job,
    onEvent: suspend (DirectMessageRealtimeEvent) -> Unit,
) {
    lastFrameAt.element = nowEpochMillis()
    val result = parseDirectMessageRealtimeFrame(frame, authenticated.element)
    // Cancel the timeout job only on the change from unauthenticated to authenticated.
    if (!authenticated.element && result.authenticated) authenticationTimeout.cancel()
    authenticated.element = result.authenticated
    result.event?.let { onEvent(it) }
}
