/*
 * Builds the header actions of the recommendation comment panel as a composable lambda: a
 * fullscreen toggle drawn from the captured fullscreen state, then a close button.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class RecommendationCommentButtons(
    private val fullscreen: Boolean,
    private val onToggleFullscreen: () -> Unit,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both callbacks are read only on click, and keyboard may be null when passed to the
        // dismiss helper.
        HeaderFullscreenButton(expanded = fullscreen, onClick = { onToggleFullscreen() })
        // Close goes through dismissRecommendationCommentPanel with focusManager and keyboard,
        // not straight to onDismiss.
        HeaderIconButton(
            icon = Icons.Default.Close,
            label = "关闭评论",
            onClick = { dismissRecommendationCommentPanel(focusManager, keyboard, onDismiss) },
        )
    }
}
