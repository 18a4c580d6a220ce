/*
 * Reports app usage to the community API while analytics are enabled, the app is in the foreground
 * and reporting is permitted. One effect sends the app-open event from AppOpenInterval with
 * retries, acknowledging it only on a true reply. The other opens a session and reports OPEN, page
 * changes and heartbeats on a one-second tick. A change to any effect key cancels that effect and
 * starts it again.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.obrivex.android.platform.activityRandomId
import com.obrivex.android.platform.appForegroundState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * After 4 s withTimeoutOrNull yields null, which an open attempt treats as not accepted.
 */
private const val AnalyticsRequestTimeoutMs = 4_000L
private const val AnalyticsOpenRetryDelayMs = 2_000L
private const val AnalyticsOpenRetryCount = 3
/**
 * Counted in one-second ticks, so a heartbeat follows every 30 ticks.
 */
private const val AnalyticsHeartbeatPeriodSeconds = 30
private const val AnalyticsTickMs = 1_000L

@Composable
internal fun ForegroundAnalytics(vm: AppViewModel, source: String?, page: String, permitted: Boolean) {
    val enabled by AppSettings.analytics.collectAsState()
    val isForeground by appForegroundState().collectAsState()
    // The running loop reads the newest page through this without being restarted.
    val currentPage by rememberUpdatedState(page)
    val openInterval = remember(vm) { AppOpenInterval() }
    // A null result means there is no open event to send.
    val latestOpenEvent = remember(openInterval, isForeground, source) {
        openInterval.observe(foreground = isForeground, accountId = source)
    }
    LaunchedEffect(vm, enabled, isForeground, source, permitted, latestOpenEvent) {
        val openEvent = latestOpenEvent ?: return@LaunchedEffect
        if (!enabled || !isForeground || !permitted || !openInterval.needsSend(openEvent)) return@LaunchedEffect
        val visitorId = AppSettings.activityVisitorId() ?: return@LaunchedEffect
        repeat(AnalyticsOpenRetryCount) { attempt ->
            try {
                val accepted = withTimeoutOrNull(AnalyticsRequestTimeoutMs) {
                    vm.communityRequest { api -> api.reportAppOpen(visitorId, openEvent, currentPage) }
                }
                if (accepted == true) {
                    openInterval.acknowledge(openEvent)
                    return@LaunchedEffect
                }
            } catch (e: CancellationException) {
                // Rethrown so a key change or leaving the composition stops the retries rather
                // than counting as a failed attempt.
                throw e
            } catch (e: Exception) {
                // A failed attempt is retried after the delay below.
            }
            // Attempts 0 and 1 wait 2 s; after attempt 2 the effect ends and the event stays
            // unacknowledged.
            if (attempt < AnalyticsOpenRetryCount - 1) delay(AnalyticsOpenRetryDelayMs)
        }
    }
    LaunchedEffect(vm, enabled, isForeground, source, permitted) {
        if (!enabled || !isForeground || !permitted) return@LaunchedEffect
        val visitorId = AppSettings.activityVisitorId() ?: return@LaunchedEffect
        // A new session id each time the effect starts.
        val session = activityRandomId()
        var reportedPage = currentPage
        var elapsed = 0
        suspend fun send(event: String, value: String) {
            try {
                withTimeoutOrNull(AnalyticsRequestTimeoutMs) {
                    vm.communityRequest { api -> api.reportForeground(visitorId, session, event, value) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Foreground reports are best effort.
            }
        }
        send("OPEN", reportedPage)
        while (true) {
            delay(AnalyticsTickMs)
            elapsed++
            val page = currentPage
            // The page is sampled once per tick, so changes A to B and back to A within one second
            // report nothing.
            if (page != reportedPage) {
                reportedPage = page
                send("PAGE", page)
            }
            if (elapsed >= AnalyticsHeartbeatPeriodSeconds) {
                elapsed = 0
                send("HEARTBEAT", page)
            }
        }
    }
}
