/*
 * Wraps UpdateReadingDialogBody in a rounded surface sized against the enclosing
 * BoxWithConstraints. Every callback, slot and state holder is passed through unchanged and in the
 * same order. The caller owns the MutableState holders, so reads and writes in the body are shared
 * with it.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.UpdateReadingSurfaceContent(
  selection: UpdateReading,
  onRead: (String) -> Unit,
  more: @Composable () -> Unit,
  close: () -> Unit,
  attempt: MutableState<Int>,
  loading: MutableState<Boolean>,
  error: MutableState<Boolean>,
  content: MutableState<String?>,
  footer: @Composable () -> Unit,
) {
  Surface(
    modifier = Modifier
      .widthIn(max = 560.dp)
      .fillMaxWidth()
      .heightIn(max = maxHeight * 0.9f),
    shape = RoundedCornerShape(24.dp),
    color = MaterialTheme.colorScheme.surface,
  ) {
    UpdateReadingDialogBody(
      selection,
      onRead,
      more,
      close,
      attempt,
      loading,
      error,
      content,
      footer,
    )
  }
}
