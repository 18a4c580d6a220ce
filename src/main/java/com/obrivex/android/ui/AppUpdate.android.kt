/*
 * Supplies Compose UI with the app-update controller owned by the hosting MainActivity, or a
 * fallback object when none is reachable.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.obrivex.android.MainActivity

/**
 * Walks baseContext links and returns null once a non-wrapper context is reached.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun rememberPlatformAppUpdateController(): PlatformAppUpdateController {
    val context = LocalContext.current
    // Keyed on context, so a new context resolves the controller again.
    return remember(context) {
        (context.findActivity() as? MainActivity)?.updateManager
            ?: MissingAndroidUpdateController
    }
}
