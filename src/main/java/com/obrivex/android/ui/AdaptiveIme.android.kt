/*
 * Changes how the host window handles the soft keyboard while a composable is in composition, and
 * reports the keyboard height in dp. Both configure effects use the enclosing dialog's window, or
 * else the Activity's window. Each one saves the soft input mode, applies its own settings and
 * writes the saved mode back on dispose. The inset function recomputes one module-wide pixel state
 * from a root-view layout listener.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Configures window insets for adaptive IME handling.
 */
@Composable
internal fun ConfigureAdaptiveIme() {
    val view = LocalView.current
    // Keyed on the view, so a new host view applies the settings again after the old effect
    // restores its mode.
    DisposableEffect(view) {
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: view.context.findActivity()?.window
        val previousSoftInputMode = window?.attributes?.softInputMode

        // Let Compose handle insets instead of the system
        window?.let {
            WindowCompat.setDecorFitsSystemWindows(it, false)
            // ADJUST_NOTHING keeps the window from resizing, and with decor fitting off the IME
            // space is left to insets read in Compose.
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        onDispose {
            window?.let {
                WindowCompat.setDecorFitsSystemWindows(it, false)
                previousSoftInputMode?.let { mode -> it.setSoftInputMode(mode) }
            }
        }
    }
}

/**
 * Configures the Android window to resize when the Soft Input Keyboard (IME) appears.
 */
@Composable
internal fun ConfigureImeResize() {
    val view = LocalView.current
    DisposableEffect(view) {
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: view.context.findActivity()?.window
        // This is captured before the mode changes. It is null when no window was found, and then
        // nothing is changed or restored.
        val previousSoftInputMode = window?.attributes?.softInputMode
        
        window?.let { 
            WindowCompat.setDecorFitsSystemWindows(it, true)
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        
        onDispose {
            // Restore the previous soft input mode on exit
            window?.let { 
                WindowCompat.setDecorFitsSystemWindows(it, false)
                previousSoftInputMode?.let { mode -> it.setSoftInputMode(mode) }
            }
        }
    }
}

/**
 * Unwraps layers through baseContext until an Activity appears, and returns null if the chain ends
 * in a non-Activity context.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return current as? Activity
}

@Composable
internal fun rememberKeyboardInset(): Dp {
    val view = LocalView.current
    val density = LocalDensity.current

    DisposableEffect(view) {
        val activity = view.context.findActivity()
        // Falls back to this composable's own root view when no Activity window can be reached.
        val rootView = activity?.window?.decorView ?: view.rootView
        val visibleFrame = Rect()
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            updateKeyboardHeight(rootView, visibleFrame)
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Runs once at once so the height is set before the first layout pass fires the listener.
        updateKeyboardHeight(rootView, visibleFrame)

        onDispose {
            if (rootView.viewTreeObserver.isAlive) {
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
    }

    return with(density) { sharedKeyboardHeightPx.intValue.toDp() }
}

/**
 * Shared by every caller, so the last update from any listener wins.
 */
private val sharedKeyboardHeightPx = mutableIntStateOf(0)

private fun updateKeyboardHeight(rootView: View, visibleFrame: Rect) {
    val imeHeight = ViewCompat.getRootWindowInsets(rootView)
        ?.getInsets(WindowInsetsCompat.Type.ime())
        ?.bottom
        ?: 0

    rootView.getWindowVisibleDisplayFrame(visibleFrame)
    val rootHeight = rootView.height
    // Root 2000 px with the visible frame ending at 1200 gives 800, which is above the 300 px
    // threshold. A frame ending at 1900 gives 100, which counts as 0.
    val visibleBottomInset = (rootHeight - visibleFrame.bottom).coerceAtLeast(0)
    // Only treat the hidden part of the frame as keyboard if it covers more than 15% of the root
    val frameHeight = if (rootHeight > 0 && visibleBottomInset > rootHeight * 0.15f) {
        visibleBottomInset
    } else {
        0
    }
    // Without a keyboard-sized gap in the frame, the IME bottom inset is used, or 0 when there are
    // no root insets.
    val resolvedHeight = if (frameHeight > 0) frameHeight else imeHeight

    sharedKeyboardHeightPx.intValue = resolvedHeight
}
