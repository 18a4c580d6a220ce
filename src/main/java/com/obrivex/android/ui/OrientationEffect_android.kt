/*
 * Applies a requested screen orientation through the host activity's controller only while this
 * composable stays in composition. A per-call token lets each caller update and later release its
 * own request.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun ApplyRuntimeOrientationWhileVisible(orientation: String) {
    val host = LocalContext.current.findActivity()
    val controller = remember(host) { host?.runtimeOrientationController() }
    // A fresh object acts as an identity key, so this call's request is released on dispose
    // without touching other callers' requests.
    val token = remember(controller) { Any() }
    DisposableEffect(controller, token) {
        onDispose { controller?.release(token) }
    }
    // SideEffect runs after every successful composition, so orientation changes are pushed
    // without restarting the dispose effect.
    SideEffect {
        controller?.update(token, orientation)
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity is found; null makes the whole effect a no-op.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
