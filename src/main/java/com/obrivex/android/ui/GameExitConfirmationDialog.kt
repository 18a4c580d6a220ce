/*
 * Shows a full-screen exit prompt over the game: a dimmed scrim with a centered card holding "否"
 * and "是" buttons. The scrim tap, "否" and the dialog's close handler all call onContinue, and only
 * "是" calls onConfirm.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun GameExitConfirmationDialog(
  onContinue: () -> Unit,
  onConfirm: () -> Unit,
) {
  // Keep this sibling window at the same density as its host Activity.
  val density = LocalDensity.current
  DetailMediaFullscreenDialog(onClose = onContinue) {
    CompositionLocalProvider(
      LocalDensity provides density,
    ) {
      // Remembered so the scrim keeps one interaction source across recompositions.
      val scrimInteractionSource = remember { MutableInteractionSource() }
      // A tap anywhere on the dimmed area outside the card counts as continuing the game, and
      // indication = null draws no ripple over the scrim.
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(Color.Black.copy(alpha = 0.35f))
          .clickable(
            interactionSource = scrimInteractionSource,
            indication = null,
            onClick = onContinue,
          )
          .safeDrawingPadding()
          .padding(24.dp),
        contentAlignment = Alignment.Center,
      ) {
        val cardInteractionSource = remember { MutableInteractionSource() }
        // The no-op clickable on the card consumes taps inside it, so they never reach the scrim's
        // onContinue handler, again without a ripple.
        ConfirmationCard(
          title = { Text("是否退出当前游戏") },
          text = { Text("退出后可重新选择其他本地或应用商店游戏") },
          dismissButton = {
            ConfirmationButton(onClick = onContinue, content = { Text("否") })
          },
          confirmButton = {
            ConfirmationButton(onClick = onConfirm, content = { Text("是") })
          },
          kind = ConfirmationKind.Exit,
          modifier = Modifier.clickable(
            interactionSource = cardInteractionSource,
            indication = null,
            onClick = {},
          ),
        )
      }
    }
  }
}
