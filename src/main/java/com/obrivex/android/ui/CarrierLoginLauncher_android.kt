/*
 * Supplies composables with the Android launcher, built from the current context.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberCarrierLoginLauncher(): CarrierLoginLauncher {
  val context = LocalContext.current
  // Keyed on context, so a new launcher appears only when the context changes.
  return remember(context) { AndroidCarrierLoginLauncher(context) }
}
