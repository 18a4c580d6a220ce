/*
 * Immutable value pairing a Long id with a Compose Offset position.
 */
package com.obrivex.android.ui

import androidx.compose.ui.geometry.Offset

internal data class TapHeart(
    val id: Long,
    val position: Offset,
)
