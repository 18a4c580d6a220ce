/*
 * Shows content in a dialog that covers the whole screen, cutout included, with the system bars
 * hidden. The platform window is reached through the content view's parent, and a remembered
 * lambda sizes it, sets the cutout mode and hides the bars. SideEffect runs that lambda after each
 * successful composition, so the settings are applied again each time. Back and other dismiss
 * requests call onClose, while taps outside the content are ignored.
 */
package com.obrivex.android.ui

import android.os.Build
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
fun DetailMediaFullscreenDialog(
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        // Throws ClassCastException if the parent does not implement DialogWindowProvider.
        val dialogWindow = (view.parent as DialogWindowProvider).window
        // Stretches the dialog window over the whole screen, including the cutout, and hides the system bars.
        val configureFullscreen = remember(dialogWindow, view) {
            {
                dialogWindow.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // Cutout modes need API 28. ALWAYS exists from API 30, so API 28 and 29 fall back
                // to SHORT_EDGES.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    dialogWindow.attributes = dialogWindow.attributes.apply {
                        layoutInDisplayCutoutMode =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            } else {
                                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            }
                    }
                }
                val controller = WindowCompat.getInsetsController(dialogWindow, view)
                // Swiping from an edge shows the bars briefly without undoing the hidden state.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        SideEffect(configureFullscreen)
        content()
    }
}
