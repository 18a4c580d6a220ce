/*
 * Draws a vertical gap between discovery list items that is taller in official mode.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DiscoverSpacerItem(official: Boolean) {
    // Official mode gives 8dp, and any other mode gives 4dp.
    Spacer(Modifier.height(if (official) 8.dp else 4.dp))
}
