/*
 * A card's ID, layout bounds and video flag, used to choose autoplay.
 */
package com.obrivex.android.ui

import androidx.compose.ui.geometry.Rect

internal data class DiscoveryAutoplayCard(
    val id: String,
    val bounds: Rect,
    val hasVideo: Boolean,
)
