/*
 * Draws an animated pill-shaped progress bar: a "dirt" sprite animation fills the span left of the
 * progress point, a "glass" sprite animation fills the rest, and a pulsing amber radial glow sits
 * behind the unfilled span. One Animatable phase loops from 0 to 1 every 14.4 s, and only while
 * the bar is active, the app is in the foreground and the page locals allow motion and display.
 * The draw lambda reads phase.value inside onDrawBehind, so each animation tick redraws the bar.
 * drawTiles turns a phase into a pair of sprite-sheet frames and cross-fades them.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.pk_dirt_motion
import com.obrivex.android.resources.pk_glass_motion
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import org.jetbrains.compose.resources.imageResource
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt

@Composable
fun PkFlowLight(
  modifier: Modifier = Modifier,
  active: Boolean,
  progress: Float,
) {
  val isAppVisible by appForegroundState().collectAsState()
  val effectiveActive = active && isAppVisible && LocalPageMotionActive.current
  val isPageDisplayed = effectiveActive && LocalPageDisplayed.current
  val phase = remember { Animatable(0f) }
  val glassMotion = imageResource(Res.drawable.pk_glass_motion)
  val dirtMotion = imageResource(Res.drawable.pk_dirt_motion)

  // Keyed on isPageDisplayed, so the loop is cancelled when the page is hidden and restarted when
  // it shows again. Phase is remembered outside the effect, so motion resumes from where it
  // stopped.
  LaunchedEffect(isPageDisplayed) {
    if (!isPageDisplayed) return@LaunchedEffect
    // collectLatest restarts the loop whenever the animation scale changes. A scale of 0 or less
    // (animations off) parks the coroutine instead of spinning.
    val motionScale = coroutineContext[MotionDurationScale]
    snapshotFlow { motionScale?.scaleFactor ?: 1f }
      .collectLatest { scale ->
        if (scale <= 0f) awaitCancellation()
        while (isActive) {
          // Duration is scaled by the remaining fraction, so a resumed loop keeps the same speed:
          // phase 0.25 leaves 10,800 ms. The floor of 1 ms keeps the duration positive when phase
          // is already 1.
          val remainingFraction = 1f - phase.value
          phase.animateTo(
            targetValue = 1f,
            animationSpec = tween(
              durationMillis = (14_400 * remainingFraction).toInt().coerceAtLeast(1),
              easing = LinearEasing,
            ),
          )
          phase.snapTo(0f)
        }
      }
  }

  // Placed after the state and effect, so phase survives while the bar is not drawn.
  if (!active) return
  Box(
    modifier
      .graphicsLayer()
      .drawWithCache {
        val width = size.width
        val height = size.height
        val sourceRect = Rect(Offset.Zero, size)
        val clampedProgress = progress.coerceIn(0f, 1f)
        val progressX = width * clampedProgress
        val spritePath = Path().apply {
          // A corner radius of half the height gives fully round ends.
          addRoundRect(RoundRect(rect = sourceRect, cornerRadius = CornerRadius(height / 2f)))
        }
        val paint = Paint()
        val spriteSize = IntSize(width.roundToInt(), height.roundToInt())
        val tileSize = IntSize(384, 48)
        val maxRadius = width * 0.52f
        // Gaussian falloff rescaled so alpha is exactly 1 at the centre and 0 at maxRadius. Index
        // 16 (0.5) gives (e^-1.5 - e^-6)/(1 - e^-6) ≈ 0.221.
        val gradientStops = Array(33) { index ->
          val normalized = index / 32f
          val alpha = ((exp(-6f * normalized * normalized) - exp(-6f)) / (1f - exp(-6f)))
            .coerceIn(0f, 1f)
          normalized to Color(0xFFFFC447).copy(alpha = alpha)
        }
        val radialBrush = Brush.radialGradient(
          colorStops = *gradientStops,
          center = Offset.Zero,
          radius = maxRadius,
        )

        onDrawBehind {
          // Glass and pulse repeat three times per 14.4 s phase cycle (every 4.8 s), while dirt
          // follows phase directly. The pulse peaks twice per loop: 0 at loop 0, 1 at 0.25, 0 at
          // 0.5. That gives glow alpha from 0.16 to 0.5.
          val time = phase.value * 3f
          val loop = time % 1f
          val pulse = (0.5f - cos(4f * PI.toFloat() * loop) * 0.5f)
          if (progressX < width) {
            // Clipped to the unfilled span but extended a height above and below, so the glow is
            // cut only at the progress edge.
            clipRect(progressX, -height, width, height * 2f, ClipOp.Intersect) {
              translate(
                left = progressX + (width - progressX) * 0.5f,
                top = height * 0.55f,
              ) {
                // Turns the circle into an ellipse centred on the unfilled span. Its horizontal
                // radius is 0.52 × (width - progressX), and its vertical radius is half the height
                // plus 5 dp.
                scale(
                  scaleX = (width - progressX) / width,
                  scaleY = (height * 0.5f + 5.dp.toPx()) / maxRadius,
                  pivot = Offset.Zero,
                ) {
                  drawCircle(
                    brush = radialBrush,
                    radius = maxRadius,
                    center = Offset.Zero,
                    alpha = 0.16f + pulse * 0.34f,
                  )
                }
              }
            }
          }
          clipPath(spritePath, ClipOp.Intersect) {
            // Dirt covers 0..progressX and glass covers progressX..width, both clipped to the
            // pill.
            drawTiles(height, sourceRect, paint, spriteSize, tileSize, 0f, progressX, dirtMotion, phase.value)
            drawTiles(height, sourceRect, paint, spriteSize, tileSize, progressX, width, glassMotion, loop)
          }
        }
      },
  )
}

// The sprite sheet holds 96 frames of 384x48 laid out in 8 columns; adjacent frames are cross-faded.
private fun DrawScope.drawTiles(
  height: Float,
  rect: Rect,
  paint: Paint,
  spriteSize: IntSize,
  tileSize: IntSize,
  left: Float,
  right: Float,
  frames: ImageBitmap,
  phase: Float,
) {
  // For example, phase 0.503 gives frameTime 48.288, so current is 48, next is 49 and blend is
  // 0.288. Phase 1 wraps to frame 0. Frame 13 reads from column 5, row 1, at offset (1920, 48).
  val frameTime = 96f * phase
  val frameIndex = frameTime.toInt()
  val current = frameIndex % 96
  val next = (current + 1) % 96
  val blend = frameTime - frameIndex
  if (right <= left) return
  clipRect(left, 0f, right, height, ClipOp.Intersect) {
    drawIntoCanvas {
      // The layer isolates the two frames, so Plus adds them only to each other. Their alphas sum
      // to 1 before the result is composited over the glow.
      it.saveLayer(rect, paint)
      drawImage(
        frames,
        srcOffset = IntOffset(current % 8 * 384, current / 8 * 48),
        srcSize = tileSize,
        dstSize = spriteSize,
        alpha = 1f - blend,
        filterQuality = FilterQuality.Medium,
      )
      drawImage(
        frames,
        srcOffset = IntOffset(next % 8 * 384, next / 8 * 48),
        srcSize = tileSize,
        dstSize = spriteSize,
        alpha = blend,
        blendMode = BlendMode.Plus,
        filterQuality = FilterQuality.Medium,
      )
      it.restore()
    }
  }
}
