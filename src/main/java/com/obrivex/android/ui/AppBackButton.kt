/*
 * Provides a back-arrow button and its bare icon for Compose screens. AppBackButton places
 * AppBackIcon inside a 48dp IconButton and passes its tint through, dropping the alpha to 0.38
 * when disabled. AppBackIcon draws a 28dp arrow that, when no tint is given, takes the ambient
 * content color.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AppBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = "返回",
    tint: Color = AppPalette.textPrimary,
    enabled: Boolean = true,
) {
    // The 48dp size is chained after the caller's modifier, so modifiers the caller supplies come
    // first in the chain.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(48.dp),
        enabled = enabled,
    ) {
        // Dim the icon when the button is disabled.
        AppBackIcon(
            contentDescription = contentDescription,
            tint = if (enabled) tint else tint.copy(alpha = 0.38f),
        )
    }
}

@Composable
fun AppBackIcon(
    contentDescription: String = "返回",
    tint: Color = LocalContentColor.current,
) {
    // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = contentDescription,
        modifier = Modifier.size(28.dp),
        tint = tint,
    )
}
