package com.obrivex.android.ui

import android.os.Handler

/**
 * Client-side watchdog of one ad load: [onTimeout] runs on [handler] once the load timeout has
 * passed without a cancel. A splash load hands the same timeout to the SDK, which reports it first,
 * so the watchdog gives it one more second.
 */
internal class MobileAdLoadTimeout(private val handler: Handler, private val onTimeout: () -> Unit) {
    private val fire = Runnable { onTimeout() }

    fun start(timeoutMillis: Int, splash: Boolean) {
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, timeoutMillis + if (splash) 1_000L else 0L)
    }

    fun cancel() = handler.removeCallbacks(fire)
}
