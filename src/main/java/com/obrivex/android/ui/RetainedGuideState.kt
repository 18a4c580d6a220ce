/*
 * Holds the outcome of a suspending read as Compose state; refresh is the only writer, tracking
 * loading and failure and marking the value confirmed once a read succeeds.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class RetainedGuideState<T> where T : Any {
    var value: T? by mutableStateOf(null)
        private set
    var confirmed by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    suspend fun refresh(read: suspend () -> T?) {
        loading = true
        failed = false
        try {
            val next = read()
            // Stops a cancelled refresh from storing its result.
            coroutineContext.ensureActive()
            value = next
            confirmed = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The earlier value and confirmed flag stay as they were.
            failed = true
        } finally {
            loading = false
        }
    }
}
