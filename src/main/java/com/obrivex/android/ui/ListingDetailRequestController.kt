/*
 * Loads one listing detail at a time in the given scope and reports detail, loading and error
 * state through the callbacks. Each load or clear raises a generation counter, and a job publishes
 * only while its captured token still equals it, so superseded results are dropped.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppDetail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ListingDetailRequestController(
    private val scope: CoroutineScope,
    private val loadDetail: suspend (String) -> AppDetail?,
    private val onDetailChanged: (AppDetail?) -> Unit,
    private val onLoadingChanged: (Boolean) -> Unit,
    private val onErrorChanged: (Boolean) -> Unit = {}
) {
    private var requestJob: Job? = null
    private var requestKey: Pair<Long, String>? = null
    private var generation: Long = 0L

    fun load(listingId: String, accountVersion: Long = 0L) {
        val key = accountVersion to listingId
        // The same account version and id with a job still active is ignored rather than
        // restarted.
        if (requestKey == key && requestJob?.isActive == true) return

        generation += 1L
        val token = generation
        requestJob?.cancel()
        // Retrying the same key keeps the shown detail while reloading.
        if (requestKey != key) {
            onDetailChanged(null)
        }
        requestKey = key
        onErrorChanged(false)
        onLoadingChanged(true)
        requestJob = scope.launch {
            try {
                // Cancellation propagates; any other failure counts as a missing detail.
                val loaded = try {
                    loadDetail(listingId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A newer load or clear ran meanwhile, e.g. token 3 against generation 4, so this
                // result is discarded.
                if (token != generation) return@launch
                // A detail for a different listing id counts as missing and sets the error flag.
                val valid = loaded?.takeIf { it.listing.id == listingId }
                onDetailChanged(valid)
                onErrorChanged(valid == null)
            } finally {
                // Only the latest request ends loading; a cancelled older job leaves that to its
                // replacement.
                if (token == generation) onLoadingChanged(false)
            }
        }
    }

    fun clear() {
        generation += 1L
        requestJob?.cancel()
        requestJob = null
        requestKey = null
        onDetailChanged(null)
        onLoadingChanged(false)
        onErrorChanged(false)
    }
}
