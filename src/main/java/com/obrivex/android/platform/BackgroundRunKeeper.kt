package com.obrivex.android.platform

import android.content.Intent
import androidx.core.content.ContextCompat
import com.obrivex.android.runtime.AndroidAppHolder
import com.obrivex.android.service.ChatForegroundService

/**
 * Keeps an in-flight chat run alive when the app is backgrounded by starting and stopping
 * [ChatForegroundService] as the run begins and ends.
 *
 * Best-effort and never throws: any failure to start or stop the service is swallowed, so the
 * run simply isn't kept alive in that case rather than crashing.
 */
object BackgroundRunKeeper {
    fun startChatRun() {
        // Without an application context the call quietly does nothing instead of failing.
        val appContext = AndroidAppHolder.appContext ?: return
        val intent = Intent(appContext, ChatForegroundService::class.java)
            .setAction("com.obrivex.android.action.START_CHAT_FOREGROUND")
        // ContextCompat picks startForegroundService or startService depending on the Android
        // version.
        runCatching { ContextCompat.startForegroundService(appContext, intent) }
    }

    fun stopChatRun() {
        val appContext = AndroidAppHolder.appContext ?: return
        // Stopping needs no action string, because the intent targets the service class directly.
        runCatching { appContext.stopService(Intent(appContext, ChatForegroundService::class.java)) }
    }
}
