/*
 * Renders the label and optional trailing arrow inside a row-based button for an UpdateReading
 * selection, and both parts depend on whether postId is present.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.UpdateReadingButtonContent(selection: UpdateReading) {
  Text(
    text = if (selection.postId != null) "进入社区查看帖子" else "非社区帖子",
    fontSize = 13.sp,
  )
  // The spacer and arrow appear only when there is a postId, so a selection without one shows only
  // its plain label.
  if (selection.postId != null) {
    Spacer(Modifier.width(6.dp))
    Icon(Icons.Default.ArrowForward, null, Modifier.size(16.dp))
  }
}
