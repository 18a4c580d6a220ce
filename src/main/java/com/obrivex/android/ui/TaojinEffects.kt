/*
 * Paints layered celebration effects on a Compose DrawScope, each driven by fractions read from a
 * TaojinPose (charge, flash, burst, reveal) and, for flicker and pulses, a running phase. A glow
 * with inward-spiralling streaks builds while charging, light shafts rise from the centre, white
 * shockwaves and a flattened bloom mark the flash, 3D-tumbling confetti flies out during the
 * burst, and a sheen plus pulsing sparkles cover the card once revealed. The confetti comes from
 * one seeded pool built once, so every burst replays identically. It is split between back and
 * front by index parity, so the caller draws it twice, with front true and false, around its other
 * content. A shared star path scaled by a small helper draws every sparkle.
 */
package com.obrivex.android.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

// Four-pointed star in a unit box, scaled to the sparkle radius when drawn.
private val SparklePath = Path().apply {
  moveTo(0f, -1f)
  lineTo(0.23f, -0.23f)
  lineTo(1f, 0f)
  lineTo(0.23f, 0.23f)
  lineTo(0f, 1f)
  lineTo(-0.23f, 0.23f)
  lineTo(-1f, 0f)
  lineTo(-0.23f, -0.23f)
  close()
}

// Fixed seed so the confetti burst looks the same every time.
private data class GiftConfetti(
    val vx: Float,
    val vy: Float,
    val originX: Float,
    val delay: Float,
    val spin: Float,
    val size: Float,
    val depth: Float,
    val kind: Int,
    val color: Color,
    val tumble: Float,
    val pitch: Float,
)

/**
 * Draws are taken in a fixed order from the seeded generator, so vx falls in [-0.8, 0.8), vy in
 * (-1.22, -0.5] (always upward), and delay below 0.075. Kind cycles through 0..3, colours cycle
 * through the seven palette entries, and the tumble sign alternates with index parity.
 */
private val GiftConfettiPool = {
  val random = Random(291029)
  val palette = listOf(
    Color(0xFFFFAA12), Color(0xFFFFC83D), Color(0xFFE68C10),
    Color(0xFFFFB627), Color(0xFFFF735B), Color(0xFFAC83DC), Color(0xFF43B7C9)
  )
  List(76) { index ->
    GiftConfetti(
      (random.nextFloat() - 0.5f) * 1.6f,
      -0.5f - random.nextFloat() * 0.72f,
      (random.nextFloat() - 0.5f) * 0.16f,
      random.nextFloat() * 0.075f,
      (random.nextFloat() - 0.5f) * 720f,
      5.5f + random.nextFloat() * 3.5f,
      0.85f + random.nextFloat() * 0.15f,
      index % 4,
      palette[index % palette.size],
      (2f + random.nextFloat() * 3f) * if (index % 2 == 0) 1f else -1f,
      random.nextFloat() * 6.28f
    )
  }
}()

private fun DrawScope.sparkle(center: Offset, radius: Float, color: Color) {
  // The translate comes first, so scaling about the origin keeps the star centred on center, with
  // its tips exactly radius pixels out.
  withTransform({
    translate(center.x, center.y)
    scale(radius, radius, Offset.Zero)
  }) {
    drawPath(SparklePath, color)
  }
}

internal fun DrawScope.drawTaojinBurstBackdrop(frame: TaojinPose, phase: Float) {
  val center = Offset(size.width * 0.5f, size.height * 0.47f)
  val intensity = maxOf(frame.charge, frame.flash)
  // The glow reaches 30% of the width at zero intensity and 60% at full; intensity 0.5 gives 45%.
  val radius = size.width * (0.30f + intensity * 0.30f)
  if (intensity > 0f) {
    drawCircle(
      Brush.radialGradient(
        listOf(
          Color(0xFFFFCB5C).copy(alpha = 0.38f * frame.charge + frame.flash * 0.35f),
          Color(0xFFFFE5AD).copy(alpha = frame.flash * 0.3f),
          Color.Transparent
        ),
        center,
        radius
      ),
      radius,
      center
    )
  }
  if (frame.charge > 0.01f) {
    // Streaks spiral inwards while charging, each tipped with a sparkle.
    repeat(24) { index ->
      val ring = size.width * (0.12f + (1f - frame.charge) * 0.35f) * (0.75f + (index % 4) * 0.08f)
      // A fixed angular step scatters consecutive streaks around the circle, and the whole set
      // turns 3.4 rad as charge goes from 0 to 1.
      val angle = index * 2.399963f + frame.charge * 3.4f
      val p = center + Offset(cos(angle) * ring, sin(angle) * ring * 0.52f)
      // This is the tangent of the squashed ellipse, 12dp long at full charge, so each streak
      // trails behind its sparkle along the orbit.
      val t = Offset(-sin(angle), cos(angle) * 0.52f) * 12.dp.toPx() * frame.charge
      drawLine(
        Color(0xFFFFAB24).copy(alpha = 0.75f * frame.charge),
        p - t,
        p,
        2.dp.toPx(),
        StrokeCap.Round
      )
      sparkle(p, (2.5f + index % 3).dp.toPx() * frame.charge, Color(0xFFFFDC83).copy(alpha = frame.charge))
    }
  }
}

internal fun DrawScope.drawTaojinLightShafts(frame: TaojinPose, phase: Float) {
  val anchor = Offset(size.width * 0.5f, size.height * 0.5f)
  // Opacity is capped at 1, and a zero or negative sum skips every shaft.
  val opacity = (frame.reveal * 0.28f + frame.flash * 0.65f + frame.charge * 0.3f).coerceAtMost(1f)
  if (opacity <= 0f) return
  repeat(7) { i ->
    val target = Offset(
      size.width * (0.06f + i * 0.147f),
      size.height * (0.03f + (i % 3) * 0.025f)
    )
    val width = size.width * (0.028f + (i % 2) * 0.018f)
    // Each shaft is a trapezoid, 10dp wide at the centre and 2 × width wide at its tip.
    val poly = Path().apply {
      moveTo(anchor.x - 5.dp.toPx(), anchor.y)
      lineTo(target.x - width, target.y)
      lineTo(target.x + width, target.y)
      lineTo(anchor.x + 5.dp.toPx(), anchor.y)
      close()
    }
    // The gradient runs from the tip down to the anchor, so shafts are brightest at the centre and
    // fade upward; the middle stop flickers by ±20% with phase.
    drawPath(poly, Brush.verticalGradient(
      listOf(
        Color.Transparent,
        Color(0xFFFFDA80).copy(alpha = (0.8f + sin(phase + i) * 0.2f) * opacity * 0.24f),
        Color(0xFFFFF4CF).copy(alpha = opacity * 0.72f)
      ),
      target.y,
      anchor.y
    ))
  }
}

internal fun DrawScope.drawTaojinConfetti(frame: TaojinPose, phase: Float, front: Boolean) {
  val origin = Offset(size.width * 0.5f, size.height * 0.46f)
  // Confetti is drawn only strictly inside 0 < burst < 1.
  if (frame.burst <= 0f || frame.burst >= 1f) return
  val gravity = 0.66f
  val friction = 1.5f
  GiftConfettiPool.forEachIndexed { index, confetti ->
    val isFront = index % 2 == 0
    // Even indices belong to the front layer and odd indices to the back.
    if (isFront != front) return@forEachIndexed
    // Burst is remapped to the piece's own timeline after its delay. With delay 0.05 and burst
    // 0.525, local is 0.5.
    val local = ((frame.burst - confetti.delay) / (1f - confetti.delay)).coerceIn(0f, 1f)
    if (local <= 0f || local >= 1f) return@forEachIndexed
    // Distance grows with an initial slope of 1 and then slows, reaching about 0.518 at local 1.
    val travel = (1f - kotlin.math.exp(-friction * local)) / friction
    val crowd = 1.6f
    val center = origin + Offset(
      size.width * (confetti.originX + confetti.vx * travel * crowd),
      size.height * (confetti.vy * travel * 1.3f + gravity * local * local)
    )
    // The piece fades in over the first 4.5% of its life and out over the last 30%, scaled by
    // depth.
    val alpha = (local / 0.045f).coerceAtMost(1f) * ((1f - local) / 0.3f).coerceAtMost(1f) * confetti.depth * if (front) 0.95f else 1f
    val length = confetti.size.dp.toPx() * confetti.depth
    val pitch = confetti.pitch + confetti.tumble * local * PI.toFloat()
    val yaw = confetti.pitch * 0.7f + local * 5f
    val roll = (index * 37f + confetti.spin * local) * PI.toFloat() / 180f
    val hl = length * 0.5f
    // Kind 1 pieces have a half-height of 0.85 × length against a half-length of 0.5 × length;
    // other kinds are nearly square.
    val hw = length * if (confetti.kind == 1) 0.85f else 0.48f
    // Tilts a corner of the piece in 3D, applies a simple perspective and rotates it around its center.
    fun point(lx: Float, ly: Float): Offset {
      val x = lx * cos(pitch) + sin(yaw) * ly * sin(pitch)
      val y = cos(yaw) * ly
      // The rotated depth is divided by 80dp, so a corner 40dp deep is scaled by 1/1.5. A depth of
      // -80dp would divide by zero.
      val perspective = 1f / ((-lx * sin(pitch) + ly * sin(yaw) * cos(pitch)) / 80.dp.toPx() + 1f)
      return center + Offset(x * cos(roll) - y * sin(roll), x * sin(roll) + y * cos(roll)) * perspective
    }
    val tl = point(-hl, -hw)
    val tr = point(hl, -hw)
    val br = point(hl, hw)
    val bl = point(-hl, hw)
    // The sign of scan tells which face is showing: a negative value tints the piece 30% toward
    // brown, otherwise only 4%.
    val scan = cos(pitch) * cos(yaw)
    drawPath(Path().apply {
      moveTo(tl.x, tl.y); lineTo(tr.x, tr.y); lineTo(br.x, br.y); lineTo(bl.x, bl.y); close()
    }, lerp(confetti.color, Color(0xFF735022), if (scan < 0f) 0.3f else 0.04f).copy(alpha = alpha))
    // The highlight triangle covers half the piece and brightens as the face turns square-on.
    drawPath(Path().apply {
      moveTo(tl.x, tl.y); lineTo(tr.x, tr.y); lineTo(br.x, br.y); close()
    }, Color(0xFFFFF1C8).copy(alpha = alpha * (0.12f + abs(scan) * 0.24f)))
  }
}

internal fun DrawScope.drawTaojinExplosionFlash(frame: TaojinPose) {
  // Shockwaves depend only on burst, so they still draw when flash is zero.
  drawTaojinWhiteShockwaves(frame.burst)
  val opacity = frame.flash
  if (opacity <= 0f) return
  val center = Offset(size.width * 0.5f, size.height * 0.46f)
  val radius = size.width * 0.58f
  val bloom = Brush.radialGradient(
    0f to Color.White.copy(alpha = opacity),
    0.16f to Color.White.copy(alpha = opacity * 0.98f),
    0.32f to Color(0xFFFFFDF3).copy(alpha = opacity * 0.82f),
    0.55f to Color(0xFFFFE8AB).copy(alpha = opacity * 0.34f),
    0.80f to Color(0xFFFFD378).copy(alpha = opacity * 0.08f),
    1f to Color.Transparent,
    center = center,
    radius = radius
  )
  // Squashing to 72% height makes the bloom an ellipse; the 8% pass below adds a thin horizontal
  // streak.
  withTransform({ scale(1f, 0.72f, center) }) {
    drawCircle(bloom, radius, center)
  }
  withTransform({ scale(1f, 0.08f, center) }) {
    drawCircle(Brush.radialGradient(listOf(Color.White.copy(alpha = opacity), Color.White.copy(alpha = opacity * 0.45f), Color.Transparent), center, radius * 0.9f), radius * 0.9f, center)
  }
}

private fun DrawScope.drawTaojinWhiteShockwaves(burst: Float) {
  val origin = Offset(size.width * 0.5f, size.height * 0.46f)
  repeat(2) { index ->
    val wave = ((burst - index * 0.12f) / 0.57f).takeUnless { it <= 0f || it >= 1f } ?: return@repeat
    // Ease-out moves the front from 5.5% to 54.5% of the width.
    val eased = 1f - (1f - wave).pow(2)
    val front = size.width * (0.055f + eased * 0.49f)
    // The inner width (head) exceeds the outer width (tail), so the ring's inner side is softer.
    val head = (12f * wave + 10f).dp.toPx()
    val tail = (10f * wave + 7f).dp.toPx()
    // The radius extends 3.5 tail widths past the front, where the outer falloff is already near
    // zero.
    val radius = front + tail * 3.5f
    // Smoothstep fades in over the first 14% of the wave and fades out from 18% to its end.
    val fadeIn = (wave / 0.14f).coerceAtMost(1f).let { it * it * (3f - 2f * it) }
    val fadeOut = ((wave - 0.18f) / 0.82f).coerceIn(0f, 1f).let { 1f - it * it * (3f - 2f * it) }
    val alpha = fadeIn * fadeOut * if (index == 0) 0.76f else 0.64f
    // Gaussian ring around the wave front, wider on the inside than on the outside.
    val brush = Brush.radialGradient(
      *Array(97) { sample ->
        val ratio = sample / 96f
        val delta = ratio * radius - front
        val falloff = if (delta < 0f) -((delta / head).pow(2)) else -((delta / tail).pow(2))
        // The last stop is forced to zero so the circle's edge is fully transparent.
        ratio to Color.White.copy(alpha = alpha * if (sample == 96) 0f else exp(0.5f * falloff))
      },
      center = origin,
      radius = radius
    )
    drawCircle(brush, radius, origin)
  }
}

internal fun DrawScope.drawTaojinCardShine(frame: TaojinPose, phase: Float) {
  if (frame.reveal <= 0f) return
  val side = size.width * 0.581f
  // The card is a square 0.581 of the width, centred vertically.
  val top = (size.height - side) / 2f
  // The sheen crosses during burst 0.22 to 0.92, its left edge moving from -0.5 to 1.5 widths, and
  // its alpha sin(uπ) peaks at 0.38 mid-sweep.
  if (frame.burst > 0.22f && frame.burst < 0.92f) {
    val u = ((frame.burst - 0.22f) / 0.7f).coerceIn(0f, 1f)
    val x = size.width * (-0.5f + u * 2f)
    val card = Path().apply {
      addRoundRect(
        RoundRect(
          rect = Rect(size.width * 0.05f, top + side * 0.05f, size.width * 0.95f, top + side * 0.95f),
          cornerRadius = CornerRadius(12.dp.toPx())
        )
      )
    }
    // Clipping to a rounded rect inset 5% keeps the sheen inside the card face.
    clipPath(card, ClipOp.Intersect) {
      drawRect(
        Brush.linearGradient(
          listOf(Color.Transparent, Color.White.copy(alpha = sin(u * PI.toFloat()) * 0.38f), Color.Transparent),
          Offset(x, top),
          Offset(x + size.width * 0.32f, top + side)
        ),
        Offset(0f, top),
        Size(size.width, side)
      )
    }
  }
  repeat(3) { index ->
    val pulse = sin(phase * 0.75f + index * 2.1f).coerceAtLeast(0f).pow(5)
    val alpha = (0.18f + pulse * 0.82f) * frame.reveal
    val offset = when (index) {
      0 -> Offset(size.width * 0.08f, top + side * 0.12f)
      1 -> Offset(size.width * 0.91f, top + side * 0.86f)
      else -> Offset(size.width * 0.76f, top + side * 0.06f)
    }
    // Each sparkle is drawn as a white core under a larger gold halo at 35% alpha.
    sparkle(offset, (3f + alpha * 6f).dp.toPx(), Color.White.copy(alpha = alpha))
    sparkle(offset, (5f + alpha * 8f).dp.toPx(), Color(0xFFFFE7A3).copy(alpha = alpha * 0.35f))
  }
}
