/*
 * Builds a 32dp icon button showing horizontal dots, and each click goes straight to onMore with
 * nothing added.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun WorkUpdateNodeMoreButton(
  onMore: () -> Unit,
) {
  IconButton(
    onClick = onMore,
    modifier = Modifier.size(32.dp),
  ) {
    // A null content description means the icon itself gives screen readers no spoken label.
    Icon(Icons.Default.MoreHoriz, null)
  }
}
