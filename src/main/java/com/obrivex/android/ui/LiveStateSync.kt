/*
 * Keeps a screen's data fresh by refreshing once, then every 15 seconds, while polling is allowed
 * and the app is in the foreground.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.runtime.provideAppRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun LiveStateSync(
    key: Any?,
    pollingEnabled: Boolean,
    refresh: suspend () -> Unit
) {
    val appForeground by appForegroundState().collectAsState()
    val shouldPoll = pollingEnabled && LocalPageMotionActive.current
    // Each value from the runtime's settled flow restarts the effect below, forcing an immediate
    // refresh.
    val settledGeneration by produceState(initialValue = 0L) {
        provideAppRuntime().api.stateSync.settled.collect { value = it }
    }
    // The loop always calls the newest lambda without restarting.
    val currentRefresh by rememberUpdatedState(refresh)

    LaunchedEffect(key, shouldPoll, appForeground, settledGeneration) {
        if (!shouldPoll || !appForeground) return@LaunchedEffect

        // Failed refreshes are ignored; polling keeps going.
        suspend fun refreshOnce() {
            try {
                withTimeoutOrNull(12_000) { currentRefresh() }
            } catch (cancelled: CancellationException) {
                // Rethrown so that key changes or backgrounding stop the loop.
                throw cancelled
            } catch (ignored: Exception) {
            }
        }

        refreshOnce()
        while (true) {
            // Counted from when the last refresh ended, so starts are 15 to 27 s apart.
            delay(15_000)
            refreshOnce()
        }
    }
}
