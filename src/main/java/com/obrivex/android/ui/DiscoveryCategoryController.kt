/*
 * Keeps a category tier snapshot fresh while active and exposes it, a loading flag and error text
 * as a StateFlow. setActive, retry and close all go through restart, which bumps a generation
 * counter, cancels the old worker and, if still active, launches a loop that loads, publishes and
 * sleeps until the next refresh or a backoff delay.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CategoryTierSnapshot
import com.obrivex.android.platform.elapsedRealtimeMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DiscoveryCategoryController(
    private val scope: CoroutineScope,
    private val elapsed: () -> Long = { elapsedRealtimeMillis() },
    private val load: suspend () -> CategoryTierSnapshot
) {
    private val mutable = MutableStateFlow(DiscoveryCategoryState()); val state: StateFlow<DiscoveryCategoryState> = mutable.asStateFlow()
    private var worker: Job? = null
    private var active = false
    // Each worker captures this value and stops without publishing once a newer restart has
    // changed it.
    private var generation = 0L

    fun setActive(value: Boolean) {
        // An unchanged value returns early, so the running loop and its backoff are not reset.
        if (value == active) return
        active = value
        restart()
    }

    fun retry() {
        if (active) restart()
    }

    fun close() {
        active = false
        restart()
    }

    private fun restart() {
        generation++
        val request = generation
        worker?.cancel()
        // Clears loading at once so a cancelled load leaves no spinner; the snapshot and error are
        // kept.
        mutable.value = mutable.value.copy(loading = false)
        if (!active) return
        worker = scope.launch {
            var failures = 0
            while (true) {
                // A newer restart or deactivation supersedes this worker
                if (!active || generation != request) return@launch
                mutable.value = mutable.value.copy(loading = true)
                val started = elapsed()
                val delayMs = try {
                    val snapshot = load()
                    if (!active || generation != request) return@launch
                    // A snapshot older than the one shown fails this check and lands in the catch
                    // below as a failure.
                    check(mutable.value.snapshot == null || snapshot.generatedAt >= mutable.value.snapshot!!.generatedAt) { "收到过期分类快照" }
                    mutable.value = DiscoveryCategoryState(
                        snapshot = snapshot,
                        error = if (snapshot.stale) "热度暂未更新，正在显示上次结果" else null
                    )
                    // A stale snapshot is shown but retried with backoff instead of waiting for
                    // the server's refresh time.
                    if (snapshot.stale) { failures += 1; retryDelay(failures) }
                    else {
                        failures = 0
                        (snapshot.nextRefreshAt - snapshot.serverTime - (elapsed() - started)).coerceIn(1_000L, 300_000L)
                    }
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    if (!active || generation != request) return@launch
                    mutable.value = mutable.value.copy(
                        loading = false,
                        error = if (mutable.value.snapshot == null) "分类热度暂不可用，请重试" else "更新失败，正在显示上次结果"
                    )
                    failures += 1; retryDelay(failures)
                }
                delay(delayMs)
            }
        }
    }

    // Exponential backoff: 15s doubled per failure, capped at 5 minutes
    private fun retryDelay(failures: Int) = (15_000L shl (failures - 1).coerceIn(0, 4)).coerceAtMost(300_000L)
}
