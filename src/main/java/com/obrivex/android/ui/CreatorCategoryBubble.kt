/*
 * Shows a full-screen category bubble that fades in and out with the visible flag, and hands
 * drawing to CreatorCategoryBubbleContent along with the callbacks, backdrop, current section and
 * animation scope.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun CreatorCategoryBubble(visible: Boolean, selectedRoot: CreatorStudioSection, backdrop: NavigationBackdrop? = null, onSelect: (CreatorStudioSection) -> Unit, onDismiss: () -> Unit) {
    // Enter takes 160 ms and exit takes 120 ms, so the bubble disappears a little faster than it
    // appears.
    AnimatedVisibility(visible, Modifier.fillMaxSize(), fadeIn(tween(160)), fadeOut(tween(120))) {
        // Content() runs with both the BoxWithConstraints scope and the content object as
        // receivers, so it can read the available size.
        BoxWithConstraints(Modifier.fillMaxSize()) { with(CreatorCategoryBubbleContent(onDismiss, this@AnimatedVisibility, backdrop, selectedRoot, onSelect)) { Content() } }
    }
}
