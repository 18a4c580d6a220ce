package com.obrivex.android.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Centralized app corner contract. */
object AppCorners {
    val cardRadius: Dp = 10.dp

    /**
     * Drives the extraSmall and small Material slots. cardRadius drives medium through extraLarge.
     */
    val controlRadius: Dp = 8.dp

    val tagRadius: Dp = 5.dp

    /**
     * These shapes are built from the radii above, so changing a radius also changes the Material
     * scale below.
     */
    val card: RoundedCornerShape = RoundedCornerShape(cardRadius)
    val control: RoundedCornerShape = RoundedCornerShape(controlRadius)
    val tag: RoundedCornerShape = RoundedCornerShape(tagRadius)
    val surface: RoundedCornerShape = card
    val pill: RoundedCornerShape = RoundedCornerShape(percent = 50)
    val indicator: RoundedCornerShape = pill

    /** Material shape scale built from the control and card shapes. */
    val material: Shapes =
        Shapes(
            extraSmall = control,
            small = control,
            medium = card,
            large = card,
            extraLarge = card,
        )
}
