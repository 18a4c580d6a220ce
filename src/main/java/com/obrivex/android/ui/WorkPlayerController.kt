/*
 * Runs the lifecycle of playing one work. open or retry starts a launch that moves the state from
 * Connecting to Running or Failed, and close clears it. Every launch and close bumps a generation
 * counter, so coroutine results and back or exit calls that carry an older generation are ignored.
 * A collector on compliance.play turns a Running state into Failed when play stops or its url
 * changes. Exiting takes two steps: exitConfirmation is set, then confirmExit closes the player
 * and fires the callback.
 */
package com.obrivex.android.ui

import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The default back clock reads milliseconds since this monotonic mark, so changes to the wall
 * clock cannot stretch or shrink the double-press window.
 */
private val playerBackClock = TimeSource.Monotonic.markNow()

class WorkPlayerController(
    val compliance: ComplianceController,
    private val scope: CoroutineScope,
    private val accountVersion: () -> Long = { 0L },
    private val backNowMillis: () -> Long = { playerBackClock.elapsedNow().inWholeMilliseconds },
    private val beforeOpen: (WorkPlayRequest) -> Boolean = { true },
    private val onLaunching: () -> Unit = {},
    private val onConfirmedExit: () -> Unit = {},
    private val onStarted: (WorkPlayRequest) -> Unit = {},
) {
    // A launch coroutine writes state only while its token still equals this value.
    private var generation = 0L
    private var launchJob: Job? = null
    // Holds the time of an unanswered first back press, or null when no press is pending.
    private var firstBackAt: Long? = null
    private val mutableState = MutableStateFlow<WorkPlayerState?>(null)
    val state: StateFlow<WorkPlayerState?> = mutableState.asStateFlow()
    private val mutableExitConfirmation = MutableStateFlow<Long?>(null)
    // Holds the generation that is waiting for exit confirmation, or null when none is pending.
    val exitConfirmation: StateFlow<Long?> = mutableExitConfirmation.asStateFlow()

    init {
        scope.launch {
            compliance.play.collect { play ->
                val current = state.value ?: return@collect
                // Only a Running state reacts, so play updates that arrive while Connecting or
                // Failed leave the state unchanged.
                if (current.phase == WorkPlayerPhase.Running &&
                    (!play.running || play.url != current.url)
                ) {
                    mutableExitConfirmation.value = null
                    firstBackAt = null
                    mutableState.value = WorkPlayerState(
                        request = current.request,
                        generation = current.generation,
                        phase = WorkPlayerPhase.Failed,
                        error = play.message.ifBlank { "游玩已暂停，请重新开始" },
                        orientation = current.orientation,
                    )
                }
            }
        }
    }

    fun open(request: WorkPlayRequest) {
        if (request.listingId.isBlank()) return
        if (!beforeOpen(request)) return
        val current = state.value?.request?.listingId
        // Reopening the listing already held, in any phase, does nothing; retry is the way to
        // restart it.
        if (current == request.listingId) return
        launch(request = request)
    }

    fun retry() {
        val current = state.value ?: return
        // Retry keeps the current orientation and is skipped while a connection is in progress or
        // when the work does not run on mobile.
        if (current.phase != WorkPlayerPhase.Connecting && current.request.supportedOnMobile) {
            launch(current.request, current.orientation)
        }
    }

    private fun launch(
        request: WorkPlayRequest,
        orientation: String = request.orientation,
    ) {
        // A throwing callback is swallowed so that it cannot block the launch.
        runCatching { onLaunching() }
        firstBackAt = null
        mutableExitConfirmation.value = null
        // For example, with generation at 3 the token is 4; a close or a new launch before start
        // returns makes generation 5, and the result is then dropped at the check below.
        val token = ++generation
        val revision = accountVersion()
        launchJob?.cancel()
        mutableState.value = WorkPlayerState(
            request,
            token,
            WorkPlayerPhase.Connecting,
            orientation = runtimeOrientationFromUrlOrFallback(null, orientation),
        )
        compliance.stopPlay()
        // A desktop-only work fails at once, and no coroutine is started for it.
        if (!request.supportedOnMobile) {
            mutableState.value = WorkPlayerState(
                request,
                token,
                WorkPlayerPhase.Failed,
                error = "该作品仅支持电脑运行",
                orientation = state.value!!.orientation,
            )
            return
        }
        launchJob = scope.launch {
            // If the account changed before the coroutine ran, the player is closed instead of
            // connecting.
            if (revision != accountVersion()) {
                close()
                return@launch
            }
            val url = try {
                compliance.start(request.listingId, request.orientation)
            } catch (cancelled: CancellationException) {
                // A cancel from close or from a new launch has already bumped generation, so only
                // other cancellations mark this launch Failed. The exception is rethrown so
                // cancellation still propagates.
                if (token == generation) {
                    mutableState.value = WorkPlayerState(
                        request,
                        token,
                        WorkPlayerPhase.Failed,
                        error = "作品连接已中断，请重试",
                        orientation = state.value?.orientation ?: orientation,
                    )
                }
                throw cancelled
            } catch (_: Exception) {
                null
            }
            if (token != generation) return@launch
            // Checked again because the account may have changed while start was suspended.
            if (revision != accountVersion()) {
                close()
                return@launch
            }
            if (url != null && compliance.canRender(url)) {
                mutableState.value = WorkPlayerState(request, token, WorkPlayerPhase.Running, url = url)
                runCatching { onStarted(request) }
            } else {
                mutableState.value = WorkPlayerState(
                    request,
                    token,
                    WorkPlayerPhase.Failed,
                    error = compliance.play.value.message.ifBlank { "作品连接失败，请重试" },
                    orientation = state.value?.orientation ?: orientation,
                )
            }
        }
    }

    fun requestSystemBack(expectedGeneration: Long) {
        val current = state.value ?: return
        if (current.generation != expectedGeneration) return
        val confirmation = mutableExitConfirmation.value
        // A back press while confirmation is pending dismisses the confirmation.
        if (confirmation == expectedGeneration) {
            cancelExit(expectedGeneration)
            return
        }
        val eventAt = backNowMillis()
        val previous = firstBackAt
        if (previous != null) {
            // For example, presses at 5000 and 5800 give 800, which asks for exit. A second press
            // at 6200 gives 1200, so the window restarts at 6200. A negative gap never counts.
            val elapsed = eventAt - previous
            // A second back press within a second asks for exit confirmation.
            if (elapsed in 0L..1000L) {
                requestExit(expectedGeneration)
                return
            }
        }
        firstBackAt = eventAt
    }

    fun requestExit(expectedGeneration: Long) {
        val current = state.value ?: return
        if (current.generation != expectedGeneration) return
        firstBackAt = null
        mutableExitConfirmation.value = expectedGeneration
    }

    fun cancelExit(expectedGeneration: Long) {
        val confirmation = mutableExitConfirmation.value ?: return
        if (confirmation != expectedGeneration) return
        firstBackAt = null
        mutableExitConfirmation.value = null
    }

    // Both the pending confirmation and the live state must match the generation.
    fun confirmExit(expectedGeneration: Long) {
        val confirmation = mutableExitConfirmation.value ?: return
        if (confirmation != expectedGeneration) return
        val current = state.value ?: return
        if (current.generation != expectedGeneration) return
        // The player is closed before the callback runs, so the callback already sees a null
        // state.
        close()
        runCatching { onConfirmedExit() }
    }

    fun close() {
        firstBackAt = null
        mutableExitConfirmation.value = null
        // Bumping the generation makes any in-flight launch result and any stale back or exit call
        // a no-op.
        ++generation
        launchJob?.cancel()
        launchJob = null
        mutableState.value = null
        compliance.stopPlay()
    }
}
