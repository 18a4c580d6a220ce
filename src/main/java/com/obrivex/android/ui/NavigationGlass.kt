/*
 * Captures a composable's root position and drawn pixels into a shared backdrop, which a static
 * composition local, null by default, hands down to readers.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

internal val LocalNavigationBackdrop = staticCompositionLocalOf<NavigationBackdrop?> { null }

internal fun Modifier.navigationBackdropSource(
    backdrop: NavigationBackdrop,
): Modifier = onGloballyPositioned { coordinates ->
    backdrop.origin = coordinates.positionInRoot()
}.drawWithContent {
    // Content is recorded into the layer first and then drawn from it, so the screen shows exactly
    // what the layer holds.
    backdrop.layer.record {
        this@drawWithContent.drawContent()
    }
    drawLayer(backdrop.layer)
    Snapshot.withoutReadObservation {
        // Bump the frame counter without registering a read of it in this draw pass.
        backdrop.frame += 1
    }
}
