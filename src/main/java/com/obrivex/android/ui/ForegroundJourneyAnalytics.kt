/*
 * Reports the user's path through screens to the runtime API while the app is in the foreground.
 * The composable builds a visit only when analytics is enabled, the screen is active, no login is
 * pending and the signed-in account matches the given user. It registers that visit with the
 * journey context. While the app is visible, it sends a resume signal, a ping every 30 seconds,
 * and a step on each page, stage or work change. All signals pass through one channel to a single
 * consumer, so they go out one at a time in order. A leave signal is sent when tracking ends after
 * the app went to the background.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

import com.obrivex.android.platform.ActivityJourneyVisit
import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.activityClientPlatform
import com.obrivex.android.platform.activityRandomId
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.platform.journeyWorkId
import com.obrivex.android.runtime.AppRuntime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun ForegroundJourneyAnalytics(
    vm: AppViewModel,
    userId: String?,
    page: String,
    stage: String,
    active: Boolean,
    workId: String? = null,
) {
    // With no runtime nothing is registered or reported.
    val runtime = vm.runtime ?: return
    val auth = runtime.authStore
    val account by auth.accountSession.collectAsState()
    val accountVersion = auth.accountVersion
    val enabled by AppSettings.analytics.collectAsState()
    val foreground by appForegroundState().collectAsState()
    val canUpload = enabled == true
    val appVisible = foreground == true
    // These holders let the long-running effects read the latest values without restarting when
    // those values change.
    val currentForeground = rememberUpdatedState(appVisible)
    val currentPage = rememberUpdatedState(page)
    val currentStage = rememberUpdatedState(stage)
    val currentWork = rememberUpdatedState(journeyWorkId(workId))
    val allowed = canUpload && active
    val currentAllowed = rememberUpdatedState(allowed)
    val directAccount = account
    // Any key change builds a new visit with a fresh session id. For example, an account version
    // bump or an analytics toggle starts a new session, and the journey state below is reset with
    // it.
    val visit = remember(runtime, directAccount, accountVersion, userId, canUpload, active) {
        if (!canUpload || !active || auth.isLoginPending()) {
            null
        } else {
            // The visitor id is only requested once the signed-in account matches.
            val visitorId = if (directAccount?.userId == userId) AppSettings.activityVisitorId() else null
            if (visitorId == null) null else ActivityJourneyVisit(
                visitorId = visitorId,
                sessionId = activityRandomId(),
                platform = activityClientPlatform(),
                accountVersion = accountVersion,
            )
        }
    }
    val journey = remember(visit) { ForegroundJourneyState() }
    DisposableEffect(runtime, visit) {
        if (visit != null) {
            // The predicate reads the state holders and live settings on each call rather than
            // captured values, so it follows later changes.
            runtime.api.journeyContext.activate(visit) {
                currentAllowed.value && currentForeground.value && appForegroundState().value &&
                    AppSettings.analytics.value
            }
        }
        // The same visit instance that was activated is deactivated, including when a new visit
        // replaces it.
        onDispose { if (visit != null) runtime.api.journeyContext.deactivate(visit) }
    }
    // Keyed on visibility, so going to the background cancels this run, and its finally block may
    // then send a leave.
    LaunchedEffect(runtime, visit, appVisible) {
        if (visit == null || foreground != true) return@LaunchedEffect
        try {
            coroutineScope {
                // The unlimited capacity means producers never suspend on send, while the one
                // consumer below sends reports one after another.
                val signals = Channel<JourneySignal>(Channel.UNLIMITED)
                launch {
                    for (signal in signals) {
                        sendSignal(auth, visit, currentAllowed, runtime, signal)
                    }
                }
                // The resume signal is queued before the ping loop and the change collector start,
                // so it goes out first.
                journey.resume(currentPage.value, currentStage.value, currentWork.value)?.let { signals.send(it) }
                launch {
                    while (true) {
                        delay(30_000L)
                        if (appForegroundState().value) {
                            // Pings are skipped while the app is in the background, but the loop
                            // keeps running until the effect is cancelled.
                            journey.ping(currentPage.value, currentStage.value, currentWork.value)?.let { signals.send(it) }
                        }
                    }
                }
                // The first emission carries the same current values that the resume call used.
                snapshotFlow { Triple(currentPage.value, currentStage.value, currentWork.value) }
                    .distinctUntilChanged()
                    .collect { (page, stage, work) ->
                        if (appForegroundState().value) {
                            journey.step(page, stage, work)?.let { signals.send(it) }
                        }
                    }
            }
        } finally {
            // Report leaving once the app has gone to the background, even while being cancelled.
            if (!currentForeground.value && isAllowed(auth, visit, currentAllowed)) {
                // A leave is only sent when the app is no longer in the foreground, so cancelling
                // because the visit changed while visible sends none.
                val leave = journey.leave()
                // NonCancellable lets this suspending send run even though the coroutine is being
                // cancelled.
                withContext(NonCancellable) { sendSignal(auth, visit, currentAllowed, runtime, leave) }
            }
        }
    }
}

/**
 * A different account version means the account changed after the visit was built, so reports for
 * the old visit stop.
 */
private fun isAllowed(
    auth: AuthStore,
    visit: ActivityJourneyVisit,
    allowed: State<Boolean>,
): Boolean = allowed.value &&
    AppSettings.analytics.value &&
    !auth.isLoginPending() &&
    auth.accountVersion == visit.accountVersion

/**
 * A null signal or a failed permission check sends nothing.
 */
private suspend fun sendSignal(
    auth: AuthStore,
    visit: ActivityJourneyVisit,
    allowed: State<Boolean>,
    runtime: AppRuntime,
    signal: JourneySignal?,
) {
    if (signal == null || !isAllowed(auth, visit, allowed)) return
    try {
        // After 2 seconds the report is dropped without a retry.
        withTimeoutOrNull(2_000L) {
            runtime.api.reportJourney(
                visitor = visit.visitorId,
                session = visit.sessionId,
                type = signal.type,
                page = signal.page,
                stage = signal.stage,
                sequence = signal.sequence,
                endedAt = null,
                workId = signal.workId,
                detailVersion = 1,
                expectedAccountVersion = visit.accountVersion,
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the empty catch below only swallows ordinary failures.
        throw error
    } catch (_: Exception) {
    }
}
