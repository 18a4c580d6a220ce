/*
 * Draws a rounded panel that, when a backdrop layer and the panel's root position are both known,
 * re-records that backdrop into a padded graphics layer, applies a lens render effect, clips the
 * result to the rounded outline and paints a light tint over it. Without those inputs it paints
 * only a near-opaque tint. The outer Box takes its size from the modifier and makes the background
 * Box and the Surface fill it, while the Surface adds the border and hosts the content. The
 * panel's position flows from onGloballyPositioned into state that is read while drawing, and
 * reading the backdrop's frame ties redraws to backdrop updates.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.obrivex.android.ui.glass.rememberNavigationLens

/**
 * 玻璃质感的分类面板：有可用的 [backdrop] 时，按镜头效果对背景图层做折射采样并叠加半透明底色；
 * 否则回落为近实心底色。
 */
@Composable
fun CategoryGlassPanel(
    backdrop: NavigationBackdrop? = null,
    modifier: Modifier = Modifier,
    interactive: Boolean = false,
    content: @Composable () -> Unit,
) {
    val lens = rememberNavigationLens()
    // Same 26.dp as the corner radius used in the draw block; keep the two equal so the border and
    // the tinted outline coincide.
    val shape = RoundedCornerShape(26.dp)
    // Both layers are remembered so they survive recomposition; each draw pass re-records them
    // rather than allocating new ones.
    val glassLayer = rememberGraphicsLayer()
    val interiorLayer = rememberGraphicsLayer()
    // 首次定位前为空：此时没有坐标，面板回落为近实心底色。
    var panelCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true,
    ) {
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .graphicsLayer()
                    .onGloballyPositioned {
                        panelCoordinates = it
                    }
                    .drawWithCache {
                        val cornerDp = 26.dp
                        val cornerPx = cornerDp.toPx()
                        val clipPath = Path().apply {
                            addRoundRect(
                                RoundRect(
                                    left = 0f,
                                    top = 0f,
                                    right = size.width,
                                    bottom = size.height,
                                    cornerRadius = CornerRadius(cornerPx),
                                ),
                            )
                        }
                        // Extra margin around the panel. The same padPx goes to the lens and pads
                        // the recorded area, so at density 2 a 300x200 px panel records a 492x392
                        // layer.
                        val padding = 48.dp
                        val padPx = padding.toPx()
                        // A null effect selects the near-solid fallback, just as a missing
                        // backdrop does.
                        val effect =
                            lens.panelEffect(
                                width = size.width,
                                height = size.height,
                                radius = cornerPx,
                                padding = padPx,
                                density = density,
                                translucentEdges = interactive,
                            )
                        // 交互态才叠加的第二层折射。
                        val interiorEffect =
                            if (interactive) {
                                lens.panelInterior(
                                    width = size.width,
                                    height = size.height,
                                    radius = cornerPx,
                                    padding = padPx,
                                    density = density,
                                )
                            } else {
                                null
                            }
                        // 录制区域四周各留出 padPx，供折射位移越界采样。
                        val reusedSize = IntSize(
                            width = (size.width + 2 * padPx).toInt(),
                            height = (size.height + 2 * padPx).toInt(),
                        )
                        // Density and layout direction are captured here, in the cache scope, so
                        // they can be passed to record() from inside onDrawBehind.
                        val reusedDensity = Density(density, fontScale)
                        val reusedLayoutDir = layoutDirection
                        onDrawBehind {
                            // 读取 frame，使背景每帧更新时面板随之重绘。
                            backdrop?.frame
                            // Coordinates that are no longer attached count as having no position,
                            // which leads to the fallback fill.
                            val panelOrigin = panelCoordinates?.takeIf { it.isAttached }?.positionInRoot()
                            // A backdrop layer with zero width or height also disables sampling,
                            // because there is nothing to refract.
                            val canvasDrawable =
                                backdrop != null &&
                                    panelOrigin != null &&
                                    effect != null &&
                                    backdrop.layer.size.width > 0 &&
                                    backdrop.layer.size.height > 0
                            if (canvasDrawable) {
                                // The !! cannot fail, because canvasDrawable is true only when
                                // both values are non-null. borderShift is the backdrop origin
                                // minus the panel origin, both in root coordinates.
                                val borderShift = backdrop!!.origin - panelOrigin!!

                                // 扭曲层：按面板相对背景的位置录入 backdrop，由本层 effect 施加折射。
                                glassLayer.renderEffect = effect
                                glassLayer.record(reusedDensity, reusedLayoutDir, reusedSize) {
                                    // The canvas colour goes down first, so any part of the padded
                                    // area that the backdrop does not cover is not transparent
                                    // when the effect samples it.
                                    drawRect(AppPalette.canvas)
                                    // Offsetting by borderShift plus padPx puts the panel's root
                                    // origin at (padPx, padPx). For example, with the backdrop at
                                    // (0,0), the panel at (20,100) and padPx 96, the offset is
                                    // (76,-4), so root point (20,100) lands at (96,96).
                                    translate(left = borderShift.x + padPx, top = borderShift.y + padPx) {
                                        drawLayer(backdrop.layer)
                                    }
                                }
                                clipPath(clipPath) {
                                    // Shifting back by padPx lines layer point (padPx, padPx) up
                                    // with the panel's top-left corner and leaves the margin
                                    // outside the clip.
                                    translate(left = -padPx, top = -padPx) {
                                        drawLayer(glassLayer)
                                    }
                                }
                                // 交互态内层折射叠加：同一份 backdrop，改用 panelInterior 的效果。
                                if (interiorEffect != null) {
                                    // Recorded the same way as the glass layer and drawn on top of
                                    // it, so the interior effect refracts the same backdrop a
                                    // second time.
                                    interiorLayer.renderEffect = interiorEffect
                                    interiorLayer.record(reusedDensity, reusedLayoutDir, reusedSize) {
                                        drawRect(AppPalette.canvas)
                                        translate(left = borderShift.x + padPx, top = borderShift.y + padPx) {
                                            drawLayer(backdrop.layer)
                                        }
                                    }
                                    clipPath(clipPath) {
                                        translate(left = -padPx, top = -padPx) {
                                            drawLayer(interiorLayer)
                                        }
                                    }
                                }
                            }
                            // The tint is drawn last, over any refraction. It is 0.96 without
                            // sampling, 0.1 when the interior layer is also drawn, 0.30 when
                            // interactive without it, and 0.82 otherwise, so the lower values let
                            // more of the refracted backdrop show through.
                            val topColor = Color(0xFFFAFAFA)
                            val tintAlpha =
                                when {
                                    !canvasDrawable -> 0.96f
                                    interactive && interiorEffect != null -> 0.1f
                                    interactive -> 0.30f
                                    else -> 0.82f
                                }
                            drawPath(clipPath, topColor.copy(alpha = tintAlpha))
                        }
                    },
        )
        // 透明 Surface 只负责描边与承载内容，填充由上面的 drawWithCache 完成。
        Surface(
            shape = shape,
            color = Color.Transparent,
            border = BorderStroke(0.6.dp, Color.White.copy(alpha = 0.6f)),
            shadowElevation = 0.dp,
            content = content,
        )
    }
}
