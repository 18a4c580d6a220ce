package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberCarrierLoginLauncher(): CarrierLoginLauncher {
  val context = LocalContext.current
  // Keyed on context, so a different context gets its own launcher.
  return remember(context) { AndroidCarrierLoginLauncher(context) }
}

// Walks the ContextWrapper chain to find the hosting Activity, if any.
internal fun Context.activity(): Activity? {
  var current: Context = this
  while (current is ContextWrapper) {
    // Checked before unwrapping, because Activity is itself a ContextWrapper.
    if (current is Activity) return current
    current = current.baseContext
  }
  return null
}
