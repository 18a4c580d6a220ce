package com.obrivex.android.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Centralized app corner contract. */
object AppCorners {
    val CardRadius: Dp = 10.dp

    /**
     * Drives the extraSmall and small Material slots. CardRadius drives medium through extraLarge.
     */
    val ControlRadius: Dp = 8.dp

    val TagRadius: Dp = 5.dp

    /**
     * These shapes are built from the radii above, so changing a radius also changes the Material
     * scale below.
     */
    val Card: RoundedCornerShape = RoundedCornerShape(CardRadius)
    val Control: RoundedCornerShape = RoundedCornerShape(ControlRadius)
    val Tag: RoundedCornerShape = RoundedCornerShape(TagRadius)

    /** Material shape scale built from the control and card shapes. */
    val Material: Shapes =
        Shapes(
            extraSmall = Control,
            small = Control,
            medium = Card,
            large = Card,
            extraLarge = Card,
        )
}
