/*
 * Draws the horizontal-dots icon for version actions at 24dp, or 20dp when compact is true; its
 * fixed content description gives screen readers a label.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun VersionMoreIcon(
  compact: Boolean,
) {
  Icon(
    imageVector = Icons.Default.MoreHoriz,
    contentDescription = "更多版本操作",
    modifier = Modifier.size(if (compact) 20.dp else 24.dp),
  )
}
