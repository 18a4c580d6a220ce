/*
 * Supplies an optional notification comment focus through a composition local, and a modifier that
 * highlights the comment it is attached to. When the target is active, the modifier waits until
 * the target has been placed, scrolls it into view, then clears the highlight after a delay.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.delay

/**
 * A static local with a null default, so composables outside any provider see no focused comment.
 */
internal val LocalNotificationComment: ProvidableCompositionLocal<NotificationCommentFocus?> = staticCompositionLocalOf { null }

internal fun Modifier.notificationCommentTarget(active: Boolean, request: Long?): Modifier = composed {
    val targetRequester = remember { BringIntoViewRequester() }
    var hasBeenPlaced by remember { mutableStateOf(false) }
    // Keyed on active and request, so a new request value re-arms the highlight even for the same
    // target.
    var highlighted by remember(active, request) { mutableStateOf(active) }
    // Including hasBeenPlaced as a key restarts the effect when the first placement flips the
    // flag, so a target that is active before layout still scrolls.
    LaunchedEffect(active, request, hasBeenPlaced) {
        // Scroll the target into view once it has been laid out, then let the highlight fade.
        if (active && hasBeenPlaced) {
            targetRequester.bringIntoView()
            // Waits 2000 ms. A change to any key during the wait cancels the effect before the
            // highlight is cleared.
            delay(2000)
            highlighted = false
        }
    }
    bringIntoViewRequester(targetRequester)
        .onGloballyPositioned { hasBeenPlaced = true }
        .then(if (highlighted) Modifier.background(Color(0xFFE9EBEF)) else Modifier)
}
