package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Header actions for the comment panel, in order: fullscreen toggle, then close. keyboard may be
 * null.
 */
private class RecommendationCommentButtons(
    private val fullscreen: Boolean,
    private val onToggleFullscreen: () -> Unit,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onDismiss: () -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        HeaderFullscreenButton(fullscreen = fullscreen, onToggle = { onToggleFullscreen() }, composer, 0)
        // Close goes through dismissPanel with focusManager and keyboard, not straight to
        // onDismiss.
        HeaderIconButton(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭评论",
            onClick = { dismissPanel(focusManager, keyboard, onDismiss) },
            composer,
            48,
        )
    }
}
