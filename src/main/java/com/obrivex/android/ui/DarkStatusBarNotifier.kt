/*
 * Suspend helper that passes the dark-status-bar flag to the given callback unchanged.
 */
package com.obrivex.android.ui

internal suspend fun notifyDarkStatusBarChanged(
    onDarkStatusBarChanged: (Boolean) -> Unit,
    darkStatusBar: Boolean,
) {
    onDarkStatusBarChanged(darkStatusBar)
}
