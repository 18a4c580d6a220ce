/*
 * Builds two tappable entry cards, a ranking hero and a community card. Each is wrapped in
 * MorePressCard, with a 2:1 cropped artwork on top and a call-to-action strip below. The ranking
 * strip's backdrop comes from rankingFlowBackground, which runs a looping 12-second phase in an
 * Animatable and redraws drifting colour blobs and a light band from it during drawing. That loop
 * runs only while the app is in the foreground and video playback is enabled. The community card
 * measures its footer height and rebuilds its CommunityTicketShape outline whenever that height
 * changes.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.more_game_display

import org.jetbrains.compose.resources.Font

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Width-to-height ratio shared by both cards' artwork; at 2f a 328dp-wide image is drawn 164dp
 * tall.
 */
private const val RankingArtworkAspectRatio = 2f

private const val TicketStubFraction = 0.35f

private val EntryInk = Color(0xFF121415)
private val EntryOrange = Color(0xFFFF9800)
/**
 * One drifting blob per colour; list position sets each blob's base horizontal place and its phase
 * offset in the flow drawing.
 */
private val RankingFlowColors = listOf(
    Color(0xFF32E3BD),
    Color(0xFF48D8F5),
    Color(0xFFA38CFF),
    Color(0xFF69E8F4),
)

@Composable
private fun rankingFlowBackground() = run {
    val appActive by appForegroundState().collectAsState()
    val visiblyAnimating = appActive && LocalVideoPlaybackEnabled.current
    val time = remember { Animatable(0f) }
    // Keyed on visiblyAnimating: when it turns false the running effect is cancelled and the phase
    // freezes at its current value; when it turns true again the phase restarts from 0.
    LaunchedEffect(visiblyAnimating) {
        if (!visiblyAnimating) return@LaunchedEffect
        time.snapTo(0f)
        // Linear 0 to 1 over 12 000 ms, restarting; the draw step maps this to one full 2π turn,
        // and every term it uses repeats over 2π, so the wrap from end to start is seamless.
        time.animateTo(
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Restart),
        )
    }

    // time.value is read only inside drawBehind, so each animation frame redraws without
    // recomposing.
    Modifier.drawBehind {
        val value = time.value * 2f * PI.toFloat()
        val cardWidth = size.width
        val cardHeight = size.height
        drawRect(Color(0xFFB1F5EE))

        // 各色块沿正弦轨迹漂移，纵向拉伸后叠在浅色底上
        RankingFlowColors.forEachIndexed { index, color ->
            val angle = value + index * 1.17f
            // Base x steps 0.12, 0.36, 0.60, 0.84 across the four colours, then wobbles by up to
            // ±0.24 of the width.
            val x = 0.12f + index * 0.24f + sin(angle) * 0.17f + sin(value * 2 - index * 1.17f) * 0.07f
            // y swings up to ±0.86 around the middle, so blobs often drift partly above or below
            // the strip.
            val y = 0.5f + cos(angle) * 0.62f + sin(value * 3 + index * 1.17f) * 0.24f
            val radius = cardWidth * (0.34f + sin(value * 2 + index * 1.17f) * 0.055f)
            val alpha = 0.9f + sin(angle) * 0.07f
            val center = Offset(cardWidth * x, cardHeight * y)
            // The circle's radius is in width units; stretching it vertically by height/width ×
            // about 2.4 turns it into a tall ellipse. On a 400×100 px strip scaleY is 0.6 at the
            // mean, so a 136 px horizontal radius is about 82 px tall. Pivoting on center keeps
            // the blob's position unchanged.
            val scaleY = cardHeight / cardWidth * (2.4f + cos(angle) * 0.35f)
            scale(scaleX = 1f, scaleY = scaleY, pivot = center) {
                drawCircle(
                    brush = Brush.radialGradient(
                        0f to color.copy(alpha = alpha),
                        .32f to color.copy(alpha = alpha * .78f),
                        .67f to color.copy(alpha = alpha * .3f),
                        1f to color.copy(alpha = 0f),
                        center = center, radius = radius,
                    ),
                    radius = radius, center = center,
                )
            }
        }

        // 一道由粗到细叠画的半透明白色光带
        val bandY = 0.5f + sin(value + 0 * 2.4f) * .6f
        // The curve starts and ends 12% beyond the left and right edges, so the rounded stroke
        // caps sit outside the strip.
        val path = Path().apply {
            moveTo(cardWidth * -.12f, cardHeight * bandY)
            cubicTo(
                cardWidth * .28f, cardHeight * (-.65f + cos(value * 2f + 0 * 2.4f) * .45f),
                cardWidth * .66f, cardHeight * (1.55f + sin(value + 0 * 2.4f) * .5f),
                cardWidth * 1.12f, cardHeight * (.5f + cos(value + 0 * 2.4f) * .65f),
            )
        }
        // listIndex 0..4 maps to index 5..1. The widest and faintest pass is drawn first (0.77 ×
        // height, alpha 0.017) and the narrowest and brightest last (0.25 × height, alpha 0.029),
        // so overlapping passes build a brighter core.
        repeat(5) { listIndex ->
            val index = 5 - listIndex
            drawPath(
                path = path,
                color = Color.White.copy(alpha = .014f + (6 - index) * .003f),
                style = Stroke(width = cardHeight * (.12f + index * .13f), cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Loads the bundled display face at Black weight; it is composable because resource fonts are
 * resolved during composition.
 */
@Composable
private fun gameDisplayFont() = FontFamily(Font(Res.font.more_game_display, FontWeight.Black))

@Composable
fun MoreRankingHero(artwork: String = rememberRankingArtwork(), onClick: () -> Unit) {
    val displayFont = gameDisplayFont()
    val flowBackground = rankingFlowBackground()
    MorePressCard(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        Color.White, "打开排行榜", onClick,
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.EmojiEvents, null, Modifier.size(27.dp), tint = EntryOrange,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "下一款，玩什么？",
                    Modifier.weight(1f),
                    color = EntryInk, fontSize = 21.sp, lineHeight = 27.sp,
                    fontWeight = FontWeight.Black, fontFamily = displayFont,
                )
                Surface(
                    shape = RoundedCornerShape(3.dp),
                    color = Color.White,
                    border = BorderStroke(0.8.dp, EntryInk),
                ) {}
            }
            Column {
                // Crop fills the 2:1 box and trims the artwork's overflow around its centre; only
                // the top corners are rounded, so the image meets the strip below flush.
                BundledArtwork(
                    artwork, null,
                    Modifier.fillMaxWidth()
                        .aspectRatio(RankingArtworkAspectRatio)
                        .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
                    ContentScale.Crop, Alignment.Center,
                )
                Surface(
                    shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
                    color = Color.Transparent,
                ) {
                    // The flow modifier leads the chain, so its drawing covers the full width,
                    // including the 16dp padding around the text and button.
                    Row(
                        flowBackground.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text the leftover width, so the button keeps its
                        // natural size at the right end.
                        RankingInvitation(displayFont, Modifier.weight(1f), 1f)
                        RankingCommand()
                    }
                }
            }
        }
    }
}

@Composable
private fun RankingInvitation(displayFont: FontFamily, modifier: Modifier, scale: Float) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            "排行榜",
            color = EntryInk, fontSize = (29f * scale).sp, lineHeight = (36f * scale).sp,
            fontWeight = FontWeight.Black, fontFamily = displayFont,
        )
        Text(
            "发现人气佳作，开启新的冒险",
            color = Color(0xFF50545A), fontSize = (14f * scale).sp, lineHeight = (20f * scale).sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun RankingCommand(modifier: Modifier = Modifier, scale: Float = 1f) {
    Surface(modifier, shape = AppCorners.control, color = Color.Black) {
        Row(
            Modifier.heightIn(min = (scale * 48f).dp)
                .padding(horizontal = (scale * 10f).dp, vertical = (scale * 10f).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            Text(
                "探索榜单",
                color = Color.White, fontSize = (18f * scale).sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width((scale * 7f).dp))
            Icon(
                Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size((scale * 20f).dp),
                tint = Color.White)
        }
    }
}

@Composable
fun MoreCommunityCard(artwork: String = rememberMoreArtworkPeriod().community, onClick: () -> Unit) {
    val displayFont = gameDisplayFont()
    val density = LocalDensity.current
    // Starts at 0 until the footer's first layout reports its height. The first frame therefore
    // uses a shape built for a zero-height footer, and a second composition follows with the real
    // value.
    var footerHeightPx by remember { mutableIntStateOf(0) }
    // 票根形状随底栏实测高度重建
    val shape = remember(footerHeightPx) { CommunityTicketShape(footerHeightPx.toFloat()) }
    MorePressCard(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        EntryInk, "进入社区", onClick, shape,
    ) {
        Column {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Halves the pixel width and converts it to dp, matching the hero's 2:1 ratio; for
                // example, 984 px at density 3 gives 492 px, which is 164dp.
                val artworkHeight = with(density) { (constraints.maxWidth / RankingArtworkAspectRatio).toDp() }
                BundledArtwork(
                    artwork, null, Modifier.fillMaxWidth().height(artworkHeight),
                    ContentScale.Crop, Alignment.Center,
                )
                Text(
                    "社区",
                    Modifier.align(Alignment.BottomStart).padding(20.dp),
                    color = Color.White, fontSize = 30.sp,
                    fontWeight = FontWeight.Black, fontFamily = displayFont,
                )
            }
            // onSizeChanged comes before padding in the chain, so the reported height includes the
            // 10dp top and bottom padding.
            BoxWithConstraints(
                Modifier.fillMaxWidth()
                    .onSizeChanged { footerHeightPx = it.height }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            ) {
                // These constraints are already reduced by the 20dp side padding, so the row spans
                // exactly the inner width, and SpaceBetween pins the label left and the command
                // right.
                val footerWidth = with(density) { constraints.maxWidth.toDp() }
                Row(
                    Modifier.width(footerWidth),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CommunityConversationLabel()
                    CommunityCommand()
                }
            }
        }
    }
}

@Composable
private fun CommunityConversationLabel() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Sms, null, Modifier.size(20.dp), tint = Color.White)
        Text(
            "分享攻略，聊聊游戏",
            color = Color.White, fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun CommunityCommand(modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "进入社区",
            color = Color.White, fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold,
        )
        Icon(
            Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size(20.dp),
            tint = Color.White,
        )
    }
}
