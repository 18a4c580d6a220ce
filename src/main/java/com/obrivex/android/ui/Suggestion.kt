package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A preset prompt on the empty chat screen.
 */
internal data class Suggestion(
    val icon: ImageVector,
    val tint: Color,
    val label: String,
    val prompt: String,
)
