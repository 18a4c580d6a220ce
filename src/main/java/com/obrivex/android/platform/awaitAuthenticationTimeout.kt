/*
 * Waits ten seconds, then throws a RuntimeException unless the shared flag shows authentication
 * already succeeded.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.awaitAuthenticationTimeout(authenticated: Ref.BooleanRef) {
    delay(10_000L)
    if (!authenticated.element) throw RuntimeException("私信实时连接鉴权超时")
}
