/*
 * Lets a horizontal drag move a side drawer by snapping an Animatable offset that stays between
 * -drawerWidthPx and 0. Releasing the drag hands the offset to AppSideMenuDrawer.settleDrawer, and
 * cancelling animates it back to 0.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.awaitSideMenuDrag(
  scope: CoroutineScope,
  drawerOffsetX: Animatable<Float, AnimationVector1D>,
  drawerWidthPx: Float,
  onDismiss: () -> Unit,
) {
  detectHorizontalDragGestures(
    onDragStart = {
      scope.launch {
        // Stopping any running settle animation lets the finger take over from the current offset
        // instead of competing with it.
        drawerOffsetX.stop()
      }
    },
    onDragEnd = {
      AppSideMenuDrawer.settleDrawer(
        drawerOffsetX = drawerOffsetX,
        maxDrawerDxPx = drawerWidthPx,
        scope = scope,
        onDismiss = onDismiss,
      )
    },
    onDragCancel = {
      scope.launch {
        drawerOffsetX.animateTo(0f)
      }
    },
  ) { change, dragAmount ->
    val current = drawerOffsetX.value
    // Example: width 300, offset -100 and drag -250 give -350, which is clamped to -300.
    val next = (current + dragAmount).coerceIn(-drawerWidthPx, 0f)
    // Leftward drags are consumed even when the drawer is already fully closed
    if (next != current || dragAmount < 0f) {
      change.consume()
      scope.launch {
        drawerOffsetX.snapTo(next)
      }
    }
  }
}
