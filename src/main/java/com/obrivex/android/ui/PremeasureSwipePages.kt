/*
 * Pre-measures the current main page's neighbors one at a time, exposing each through
 * premeasurePage for two frames and recording it in premeasuredPages so later calls skip it.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

private suspend fun premeasureSwipePages(
    currentMainPage: MainPage?,
    mainSwipeEnabled: Boolean,
    premeasuredPages: MutableSet<MainPage>,
    pageSwipe: MainPageSwipeState,
    profileForeground: State<Boolean>,
    premeasurePage: MutableState<MainPage?>,
) {
    val page = currentMainPage ?: return
    if (!profileForeground.value || !mainSwipeEnabled) return
    premeasuredPages += page
    // 先让当前主页吃掉主流程帧，再渐进预测量相邻页。
    delay(450)
    try {
        // A null neighbor at either edge is dropped.
        listOfNotNull(page.neighbor(1f), page.neighbor(-1f)).forEach { target ->
            if (target in premeasuredPages) return@forEach
            // 等手势完全结束再开始预测量。
            snapshotFlow { pageSwipe.preview == null && !pageSwipe.touching }.first { it }
            pageSwipe.prepare(target)
            premeasurePage.value = target
            // Waiting two frames keeps the target exposed across two frame callbacks before it is
            // cleared.
            withFrameNanos {}
            withFrameNanos {}
            premeasuredPages += target
            premeasurePage.value = null
            // 两个相邻页错峰吃帧。
            delay(100)
        }
    } finally {
        // Resets the state even if cancellation interrupts the loop.
        premeasurePage.value = null
    }
}
