/*
 * Suspends while computing the cache size, then publishes the result into the caller's state.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

private class CacheSizeLoader(
    private val cacheBytes: MutableState<Long>,
) {
    suspend fun load() {
        cacheBytes.value = computeCacheSize()
    }
}
