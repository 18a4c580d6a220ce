/*
 * Exposes the Android foreground state and lets callers mark the app interactive.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.flow.StateFlow

internal fun appForegroundState(): StateFlow<Boolean> = AndroidAppForeground.state

fun setAndroidAppInteractive(active: Boolean) = AndroidAppForeground.setInteractive(active)
