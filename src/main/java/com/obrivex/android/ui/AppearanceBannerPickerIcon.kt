/*
 * Draws the chevron for the banner picker as composable content, and its direction follows the
 * picker's expanded state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppearanceBannerPickerIcon(
    private val bannerPickerExpanded: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Expanded shows the upward ExpandLess arrow and collapsed shows the downward ExpandMore;
        // contentDescription is null, so the icon carries no accessibility label of its own.
        Icon(
            imageVector = if (appearancePageBannerPickerExpanded(bannerPickerExpanded)) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Brand.violet,
        )
    }
}
