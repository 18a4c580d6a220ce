/*
 * Wraps AppBackButton so the profile's close callback becomes its click action.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

@Composable internal fun profileBackButton(onClose: () -> Unit,) {
  AppBackButton(onClick = onClose)
}
