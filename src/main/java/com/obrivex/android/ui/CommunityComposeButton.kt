/*
 * Draws a round 64 dp button with a white pen-and-paper icon, and animates it while it is pressed.
 * The icon is built once, on first use, from two white vector paths. One interaction source is
 * shared by the Surface and the press state: pressing shrinks the whole button and tilts the icon
 * through two spring animations, and releasing springs both back.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// 白色笔与纸 vector 图标
val CommunityComposeIcon: ImageVector by lazy {
    // Paths use a 16 by 16 viewport; at the 32 dp icon size below, each viewport unit draws as 2
    // dp.
    ImageVector.Builder(
        name = "CommunityCompose",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f,
    ).apply {
        // 笔
        addPath(
            pathData = addPathNodes("M15.502 1.94a.5.5 0 0 1 0 .706L14.459 3.69l-2-2L13.502.646a.5.5 0 0 1 .707 0l1.293 1.293zm-1.75 2.456-2-2L4.939 9.21a.5.5 0 0 0-.121.196l-.805 2.414a.25.25 0 0 0 .316.316l2.414-.805a.5.5 0 0 0 .196-.12l6.813-6.814z"),
            fill = SolidColor(Color.White),
        )
        // 圆角纸张
        addPath(
            pathData = addPathNodes("M1 13.5A1.5 1.5 0 0 0 2.5 15h11a1.5 1.5 0 0 0 1.5-1.5v-6a.5.5 0 0 0-1 0v6a.5.5 0 0 1-.5.5h-11a.5.5 0 0 1-.5-.5v-11a.5.5 0 0 1 .5-.5H9a.5.5 0 0 0 0-1H2.5A1.5 1.5 0 0 0 1 2.5z"),
            fill = SolidColor(Color.White),
            pathFillType = PathFillType.EvenOdd,
        )
    }.build()
}

/**
 * The caller's modifier is applied first, then the fixed size, the press scale and the label.
 */
@Composable
fun CommunityComposeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same source survives recomposition; the Surface sends its press
    // interactions here.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The button shrinks to 0.88 while held; a damping ratio of 0.6 is below 1, so the spring
    // overshoots slightly before it settles.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.88f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
        label = "composeButtonPress",
    )
    // The icon uses the same spring as the scale, so it turns to -8 degrees in step with the
    // shrink.
    val rotation by animateFloatAsState(
        targetValue = if (pressed) -8f else 0f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
        label = "composeIconPress",
    )
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(64.dp)
            .graphicsLayer {
                // Scaling in a graphics layer changes only the drawing, so the 64 dp layout slot
                // and nearby items stay put.
                scaleX = scale
                scaleY = scale
            }
            .semantics {
                // This is the button's only accessibility label; the icon's description is null so
                // it is not announced twice.
                contentDescription = "发布帖子"
            },
        shape = CircleShape,
        color = Color(0xFFFF8500),
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(2.5.dp, Color(0xFFFFD5A8)),
        interactionSource = interaction,
    ) {
        // Centres the 32 dp icon in the 64 dp circle, leaving 16 dp on each side.
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = CommunityComposeIcon,
                contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .graphicsLayer { rotationZ = rotation },
            )
        }
    }
}
