/*
 * Reads the AgentEventContext from the calling coroutine's context, or returns null when none is
 * present.
 */
package com.obrivex.android.core

import kotlin.coroutines.coroutineContext

suspend fun currentEventContext(): AgentEventContext? =
    coroutineContext[AgentEventContext.Key]
