package com.obrivex.android.ui

import android.view.ViewGroup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

// Hosts full-screen comment surfaces: the dialog window is stretched to
// match its parent and does not fit the system windows.
@Composable
fun WorkCommentDialog(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Inside a Dialog the composed view's parent provides the window, and this cast throws if
        // the content is hosted anywhere else.
        val dialogWindow = (LocalView.current.parent as DialogWindowProvider).window
        // Runs after every successful recomposition, so MATCH_PARENT overrides the default
        // window size again each time.
        SideEffect {
            dialogWindow.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
        content()
    }
}
