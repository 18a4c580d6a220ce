/*
 * Runs a ranking read with a ten-second default timeout and throws IllegalStateException when it
 * expires.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun <T> loadRankingWithTimeout(timeoutMillis: Long = 10_000, read: suspend () -> T): T =
    withTimeoutOrNull(timeoutMillis) { read() } ?: throw IllegalStateException("排行榜加载超时，请重试")
