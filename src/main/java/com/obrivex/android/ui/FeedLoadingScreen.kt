/*
 * Draws a black full-screen feed loading screen with two lines of text, an animated portal artwork
 * and a white wordmark, stacked in a scrollable column or split into a row on short, wide screens.
 * FeedLoadingScreen owns one infinite transition whose phase runs from 0 to 1 every 2.8 seconds.
 * It hands that phase to FeedPortalArtwork as a State, which reads it only inside graphicsLayer
 * and Canvas lambdas. The artwork stacks its layers in drawing order, so each later layer covers
 * the earlier ones: ring, mascot, source image, lower ring band, arcs and front mascot parts. When
 * animation is off the phase stays at 0 and a single still frame is drawn.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.appForegroundState
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun FeedLoadingScreen(
    videoEnabled: Boolean,
    bottomPadding: Dp,
    modifier: Modifier = Modifier,
    tallTop: Boolean = false,
) {
    val loadingVisible by appForegroundState().collectAsState()
    // Animation needs all three conditions: the videoEnabled argument, the app being in the
    // foreground, and LocalVideoPlaybackEnabled being true.
    val animate = videoEnabled && loadingVisible && LocalVideoPlaybackEnabled.current
    val animation = if (animate) rememberInfiniteTransition("feedPortal") else null
    val ringPhase = if (animation != null) {
        animation.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2_800, easing = LinearEasing),
            ),
            label = "continuousRing",
        )
    } else {
        // Static phase when the animation is off
        remember { mutableStateOf(0f) }
    }
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .padding(
                top = if (tallTop) 108.dp else 56.dp,
                bottom = bottomPadding,
            ),
    ) {
        // A box shorter than 420dp is compact. It switches to the row layout only if it is also
        // wider than 520dp.
        val compact = maxHeight < 420.dp
        val landscapeCompact = compact && maxWidth > 520.dp
        // The artwork takes 88% of the width, capped at 320dp, or 200dp when compact. A 360dp
        // width gives 316.8dp, while 400dp hits the 320dp cap.
        val artworkSize = (maxWidth * 0.88f).coerceAtMost(if (compact) 200.dp else 320.dp)
        // The copy block height follows the system font scale, so 82dp at scale 1.3 becomes
        // 106.6dp.
        val copyHeight = (82f * density.fontScale).dp
        // The 117dp is the portrait layout's fixed spacers (24 + 18 + 22 + 16) plus the 37dp
        // wordmark.
        val contentHeight = copyHeight + artworkSize + 117.dp
        // Free vertical space, split between the spacers above and below the artwork
        val extraHeight = (maxHeight - contentHeight)
            .coerceAtLeast(0.dp)
        // If content is taller than the box, extraHeight is 0 and the column scrolls. Otherwise
        // the spacers fill the height exactly.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The row layout ignores extraHeight and puts the artwork on the left, with the text
            // and wordmark centered in the remaining width.
            if (landscapeCompact) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .widthIn(max = 720.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FeedPortalArtwork(artworkSize, ringPhase)
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        FeedLoadingCopy()
                        Spacer(Modifier.height(16.dp))
                        FeedLoadingWordmark()
                    }
                }
                Spacer(Modifier.height(12.dp))
            } else {
                // The free height is split 30% above the copy and 70% below the artwork. With
                // maxHeight 800dp, artwork 316.8dp and copy 82dp, extra is 284.2dp, giving spacers
                // of about 109.3dp and 220.9dp.
                Spacer(Modifier.height(24.dp + extraHeight * 0.30f))
                FeedLoadingCopy()
                Spacer(Modifier.height(18.dp))
                FeedPortalArtwork(artworkSize, ringPhase)

                Spacer(Modifier.height(22.dp + extraHeight * 0.70f))
                FeedLoadingWordmark()
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
private fun FeedLoadingWordmark() {
    // The wordmark image is tinted solid white, whatever its own colours are, at a fixed 112 by
    // 37dp.
    BundledArtwork(
        path = "drawable/feed_loading_wordmark.png",
        description = "wovoon",
        modifier = Modifier.width(112.dp).height(37.dp),
        filter = ColorFilter.tint(Color.White),
    )
}

@Composable
private fun FeedPortalArtwork(
    artworkSize: Dp,
    ringPhase: State<Float>,
) {
    // Runs one sine cycle per phase cycle. At phase 0.25 the wave is 1, so the mascot rises 2.5dp,
    // tilts 0.8 degrees and scales to 1.006 wide by 0.994 tall. Because scaleY is 2 minus scaleX,
    // a stretch in width always comes with a squash in height. Both mascot layers share this
    // modifier so their front parts stay aligned.
    val mascotSway = Modifier.fillMaxSize().graphicsLayer {
        val wave = sin(2f * PI * ringPhase.value).toFloat()
        translationY = (-2.5f * wave).dp.toPx()
        rotationZ = 0.8f * wave
        val scale = 1f + 0.006f * wave
        scaleX = scale
        scaleY = 2f - scale
    }

    Box(
        modifier = Modifier
            .size(artworkSize)
            .semantics {
                // Accessibility services see the artwork box as an indeterminate progress
                // indicator, because no progress value exists.
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
        contentAlignment = Alignment.Center,
    ) {
        // The full ring is drawn first, behind everything else.
        BundledArtwork(
            path = "drawable/feed_portal_ring.png",
            description = null,
            modifier = Modifier.fillMaxSize(),
            filter = FeedPortalColorFilter,
        )
        BundledArtwork(
            path = "drawable/feed_portal_mascot.png",
            description = null,
            modifier = mascotSway,
            filter = FeedPortalColorFilter,
        )
        BundledArtwork(
            path = "drawable/feed_portal_source.png",
            description = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                val wave = sin(2f * PI * ringPhase.value).toFloat()
                // The vertical offset ranges from -4dp to 0dp and runs 0.7 radians behind the
                // mascot's wave. The horizontal offset swings between -1dp and 1dp.
                translationY = (-2f - 2f * sin(2f * PI * ringPhase.value - 0.7f).toFloat()).dp.toPx()
                translationX = wave.dp.toPx()
            }.drawWithContent {
                clipRect(
                    left = size.width * 0.350f,
                    top = size.height * 0.260f,
                    right = size.width * 0.470f,
                    bottom = size.height * 0.360f,
                ) {
                    this@drawWithContent.drawContent()
                }
            },
            filter = FeedPortalColorFilter,
        )
        // Lower part of the ring drawn again on top of the mascot
        BundledArtwork(
            path = "drawable/feed_portal_ring.png",
            description = null,
            modifier = Modifier.fillMaxSize().drawWithContent {
                // The clip keeps only the band from 79% of the height down to the bottom.
                clipRect(0f, size.height * 0.790f, size.width, size.height) {
                    this@drawWithContent.drawContent()
                }
            },
            filter = FeedPortalColorFilter,
        )
        Canvas(Modifier.fillMaxSize()) {
            // The circle has a radius of 37.3% of the smaller side and is centred at 50% of the
            // width and 49.5% of the height. A 320dp box gives a radius of about 119.4dp and a
            // base stroke of 9.6dp.
            val radius = size.minDimension * 0.373f
            val stroke = size.minDimension * 0.030f
            val topLeft = Offset(size.width * 0.500f - radius, size.height * 0.495f - radius)
            val rectSize = Size(radius * 2f, radius * 2f)

            // Despite its name, start is the base sweep, not the start angle.
            fun arc(color: Color, width: Float, start: Float = 72f) {
                // The start angle turns a full 360 degrees each cycle, beginning at -86 degrees.
                // Compose measures angles clockwise from the positive x axis, so that is just left
                // of the top.
                val begin = ringPhase.value * 360f - 86f
                // The sweep varies between 60 and 84 degrees. It is longest at phase 0.25 and
                // shortest at phase 0.75.
                val sweep = start + 12f * sin(2f * PI * ringPhase.value).toFloat()
                drawArc(
                    color = color,
                    startAngle = begin,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = rectSize,
                    style = Stroke(width = width, cap = StrokeCap.Round),
                )
            }

            // All three arcs share the same geometry and are drawn widest and faintest first. The
            // 3.0% and 1.4% strokes then land on top of the 4.2% one, so the arc appears to glow.
            arc(Color(0xFFFFCF62).copy(alpha = 0.18f), size.minDimension * 0.042f)
            arc(Color(0xFFFFF3B2).copy(alpha = 0.45f), stroke)
            arc(Color.White, size.minDimension * 0.014f, start = 72f)
        }
        // Mascot parts inside the two ovals stay in front of the ring arc
        BundledArtwork(
            path = "drawable/feed_portal_mascot.png",
            description = null,
            modifier = mascotSway.drawWithContent {
                // The oval fractions are relative to the full box. The clip follows the sway
                // because drawWithContent is chained after mascotSway's graphicsLayer.
                val shade = Path().apply {
                    addOval(Rect(size.width * 0.231f, size.height * 0.623f, size.width * 0.374f, size.height * 0.766f))
                    addOval(Rect(size.width * 0.632f, size.height * 0.694f, size.width * 0.777f, size.height * 0.822f))
                }
                clipPath(shade) { this@drawWithContent.drawContent() }
            },
            filter = FeedPortalColorFilter,
        )
    }
}

@Composable
private fun FeedLoadingCopy() {
    Text(
        text = "正在连接好玩星球",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        color = Color.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 44.sp,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text = "加载中，探索即将开始",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        color = Color.White,
        fontSize = 22.sp,
        textAlign = TextAlign.Center,
        lineHeight = 32.sp,
    )
}

/**
 * The row-major 4 by 5 matrix changes only green, setting it to 0.84 times green plus 0.16 times
 * blue. Red, blue and alpha pass through unchanged. The same filter is applied to every portal
 * layer except the Canvas arcs.
 */
private val FeedPortalColorFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            1f, 0f, 0f, 0f, 0f,
            0f, 0.84f, 0.16f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ),
    ),
)
