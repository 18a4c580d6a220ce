/*
 * Shows a vertical-dots icon button that opens the profile's more menu by setting shared state.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun profileMoreMenuButton(moreMenuOpen: MutableState<Boolean>,) {
    // Only ever sets true; whoever holds moreMenuOpen must reset it to close the menu.
    IconButton(
      onClick = { moreMenuOpen.value = true },
      content = { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null) },
    )
}
