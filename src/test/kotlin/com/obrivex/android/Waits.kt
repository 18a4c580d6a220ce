package com.obrivex.android

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Shadows.shadowOf

// The waits that the tests share: the view model's coroutines resume on the main looper, so it runs
// while a test waits.

/**
 * Waits until [condition] holds, running the main looper meanwhile (and the test clock a frame at a
 * time when a test runs it by hand); fails after [timeoutMs].
 */
fun ComposeTestRule.until(timeoutMs: Long = 15_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    if (!mainClock.autoAdvance) mainClock.advanceTimeByFrame()
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** Waits until some node shows [text] (a part of its text will do). */
fun ComposeTestRule.waitFor(text: String, timeoutMs: Long = 15_000) = until(timeoutMs) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
