package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Icon for a notification's sender category: line artwork normally, solid artwork while selected.
 */
@Composable
fun NotificationCategoryIcon(
    source: String,
    size: Dp = 48.dp,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    // Exact match on the sender name. Any other value, including empty, falls back to System
    // artwork.
    val artwork = when (source) {
        "作品助手" -> LineFeatureArtwork.Work
        "支付助手" -> LineFeatureArtwork.Payment
        else -> LineFeatureArtwork.System
    }
    if (selected) SolidFeatureIcon(artwork, size, modifier) else LineFeatureIcon(artwork, size, modifier)
}
