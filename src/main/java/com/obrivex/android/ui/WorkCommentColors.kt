/*
 * Chooses each comment text color from the current theme's surface luminance rather than from a
 * dark-mode flag, so any color scheme picks a matching palette.
 */
package com.obrivex.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Comment text colors for light and dark Material 3 surfaces. */
object WorkCommentColors {
    /**
     * A surface luminance below 0.5 selects the dark palette; a black surface, with luminance 0,
     * does.
     */
    private val dark: Boolean @Composable get() = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    val body: Color @Composable get() = if (dark) Color(0xFFE8E8EB) else Color(0xFF222326)
    val name: Color @Composable get() = if (dark) Color(0xFFA0A1A7) else Color(0xFF92949A)
    val metadata: Color @Composable get() = if (dark) Color(0xFF898B93) else Color(0xFF9B9DA3)
    val mention: Color @Composable get() = if (dark) Color(0xFF9FBFFF) else Color(0xFF1672C4)
    val action: Color @Composable get() = if (dark) Color(0xFFB2B4BC) else Color(0xFF757880)
}
