/*
 * Makes an element clickable without a ripple: while pressed and enabled, the whole element fades
 * to 0.82 alpha, animating back to 1 on release.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

internal fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    // The handler always calls the latest onClick passed in, even though the clickable itself is
    // built once.
    val currentOnClick = rememberUpdatedState(onClick)
    // Pressed state comes from the same interaction source the clickable reports to, so a disabled
    // element stays at alpha 1.
    val pressAlpha by animateFloatAsState(
        targetValue = if (interaction.collectIsPressedAsState().value && enabled) 0.82f else 1f,
        label = "noRipplePressAlpha",
    )
    graphicsLayer(alpha = pressAlpha)
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
        ) { currentOnClick.value() }
}
