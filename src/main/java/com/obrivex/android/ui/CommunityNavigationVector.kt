/*
 * Defines a 24 by 24 black icon of two overlapping speech bubbles, built once on first access and
 * reused afterwards.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

internal val CommunityNavigationVector: ImageVector by lazy {
    ImageVector.Builder("CommunityConversation", 24.dp, 24.dp, 24f, 24f).apply {
        // Rear bubble to the right, with a tail at its lower right. Its inner edge runs from (8.6,
        // 17.6) up to (18.7, 12.4), about 1.6 units clear of the front bubble, which ends at y 16
        // and x 17.
        path(
            fill = SolidColor(Color.Black)
        ) {
            moveTo(18.7f, 9f); lineTo(19.5f, 9f)
            curveTo(21.4f, 9f, 23f, 10.6f, 23f, 12.5f)
            lineTo(23f, 17f); curveTo(23f, 18.5f, 22f, 19.8f, 20.5f, 20.1f)
            lineTo(20.5f, 22.2f); curveTo(20.5f, 22.7f, 20f, 22.9f, 19.6f, 22.6f)
            lineTo(16.5f, 20.2f); lineTo(12f, 20.2f)
            curveTo(10.4f, 20.2f, 9f, 19.1f, 8.6f, 17.6f)
            lineTo(13.5f, 17.6f); curveTo(16.4f, 17.6f, 18.7f, 15.3f, 18.7f, 12.4f)
            close()
        }
        // Even-odd filling turns the three squares into holes, because each lies inside the bubble
        // outline.
        path(
            fill = SolidColor(Color.Black),
            pathFillType = PathFillType.EvenOdd
        ) {
            // Front bubble spanning x 1 to 17 and y 2 to 16, with a tail reaching down to about y
            // 18.7 at its lower left.
            moveTo(4.5f, 2f); lineTo(13.5f, 2f)
            curveTo(15.5f, 2f, 17f, 3.5f, 17f, 5.5f)
            lineTo(17f, 12.4f); curveTo(17f, 14.4f, 15.5f, 16f, 13.5f, 16f)
            lineTo(7.4f, 16f); lineTo(3.7f, 18.7f)
            curveTo(3.3f, 19f, 2.8f, 18.7f, 2.8f, 18.2f)
            lineTo(2.8f, 15.5f); curveTo(1.7f, 14.9f, 1f, 13.8f, 1f, 12.4f)
            lineTo(1f, 5.5f); curveTo(1f, 3.5f, 2.5f, 2f, 4.5f, 2f)
            close()
            // Three 2 by 2 squares in a row at y 8 to 10 form the dots.
            moveTo(4.3f, 8f); lineTo(6.3f, 8f); lineTo(6.3f, 10f); lineTo(4.3f, 10f); close()
            moveTo(8f, 8f); lineTo(10f, 8f); lineTo(10f, 10f); lineTo(8f, 10f); close()
            moveTo(11.7f, 8f); lineTo(13.7f, 8f); lineTo(13.7f, 10f); lineTo(11.7f, 10f); close()
        }
    }.build()
}
