package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Renders nothing on this platform.
@Composable
internal fun DocumentAnimationOverlay(url: String, modifier: Modifier) {
}
