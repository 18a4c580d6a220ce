/*
 * Clears the cache directory through the image loader, stores the re-measured cache size, and
 * shows a toast whose text depends on whether clearing fully succeeded.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import coil3.ImageLoader

internal suspend fun clearCacheAndReport(imageLoader: ImageLoader, cacheBytesState: MutableState<Long>, clearingCacheState: MutableState<Boolean>) {
    try {
        val cleared = clearCacheDir(imageLoader)
        val newSize = computeCacheSize()
        cacheBytesState.value = newSize
        showToast(
            if (cleared) "\u7f13\u5b58\u5df2\u6e05\u7406" else "\u90e8\u5206\u7f13\u5b58\u6682\u65f6\u65e0\u6cd5\u6e05\u7406\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
        )
    } finally {
        // Runs whether clearing or measuring succeeds or throws, so the in-progress flag is reset
        // in both cases.
        clearingCacheState.value = false
    }
}
