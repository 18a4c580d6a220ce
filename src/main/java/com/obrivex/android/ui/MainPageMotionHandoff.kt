/*
 * Holds a pending target page index that, while set, replaces animated offsets with the fixed
 * position from pageMotionPosition.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainPageMotionHandoff {
    // 使用快照状态，读取方会在目标变化时重组。
    var target: Int? by mutableStateOf(null)
        private set

    fun complete(page: MainPage) {
        target = page.ordinal
    }

    /**
     * When no target is pending, animatedOffset comes back unchanged.
     */
    fun offset(page: Int, animatedOffset: Float): Float =
        target?.let { pageMotionPosition(page, it) } ?: animatedOffset

    internal fun clear() {
        target = null
    }
}
