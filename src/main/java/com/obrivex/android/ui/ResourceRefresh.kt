/*
 * Repeatedly reads a resource under a timeout, first waiting out a busy barrier, and hands each
 * result or error to publish or failed only when the barrier still accepts it; a rejected outcome
 * triggers an immediate reread.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.StateSyncBarrier
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * 循环读取资源：barrier 忙时先等待其空闲，单次读取受 timeoutMillis 限制。
 * 结果与失败只在 barrier 的读取闸门仍接受时交给 publish / failed，否则立即重新读取。
 * intervalMillis 为 null 时只读取一次。
 */
internal suspend fun <T> refreshResource(
    intervalMillis: Long?,
    barrier: StateSyncBarrier? = null,
    timeoutMillis: Long = 12_000L,
    read: suspend () -> T,
    publish: (T) -> Unit,
    failed: (Exception) -> Unit
) {
    while (true) {
        coroutineContext.ensureActive()
        if (barrier != null && barrier.busy) {
            // Suspends until settled emits while busy is false.
            barrier.settled.first { !barrier.busy }
        }
        // The acceptance check is taken before the read but called only after it finishes; without
        // a barrier every outcome is accepted.
        val accepted = barrier?.read() ?: { true }
        try {
            val result = withTimeout(timeoutMillis) { read() }
            currentCoroutineContext().ensureActive()
            if (accepted()) publish(result) else continue
        } catch (cancelled: CancellationException) {
            // A timeout is itself a cancellation, so outer cancellation is rethrown here first,
            // and only a genuine timeout becomes a failure.
            coroutineContext.ensureActive()
            if (cancelled !is TimeoutCancellationException) throw cancelled
            if (accepted()) failed(IllegalStateException("读取超时，请重试")) else continue
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            if (accepted()) failed(e) else continue
        }
        // continue skips this delay, so rejected outcomes reread without waiting; a null interval
        // ends after one accepted outcome.
        intervalMillis?.let { delay(it) } ?: break
    }
}
