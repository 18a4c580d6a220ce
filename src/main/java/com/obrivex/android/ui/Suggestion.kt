package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only this file can create or read these.
 */
private data class Suggestion(
    val icon: ImageVector,
    val tint: Color,
    val label: String,
    val prompt: String,
)
