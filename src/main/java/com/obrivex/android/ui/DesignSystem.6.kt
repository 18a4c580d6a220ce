package com.obrivex.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.discover_art_chatbot
import com.obrivex.android.resources.discover_art_code_check
import com.obrivex.android.resources.discover_art_inspiration_board
import com.obrivex.android.resources.discover_art_learning
import com.obrivex.android.resources.discover_art_pixel_kitchen
import org.jetbrains.compose.resources.DrawableResource

@Composable
internal fun PublicAuthorMenuTile(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.height(112.dp).noRippleClickable(onClick = onClick),
        shape = AppCorners.card,
        color = Color.White,
        contentColor = if (danger) AppPalette.danger else AppPalette.textPrimary,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                icon,
                null,
                modifier = Modifier.size(30.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

private fun appArtworkResource(
    title: String,
    categoryName: String,
    categoryCode: String,
): DrawableResource {
    // Lowercasing lets Latin keywords match any case. The non-Latin keywords are unaffected by it.
    val source = "$title $categoryName $categoryCode".lowercase()
    // First match wins, so a title containing both "pixel" and "code" gets the pixel kitchen art.
    // Matching is by substring, so "art" also hits words such as "start". Empty inputs fall
    // through to the chatbot art.
    return when {
        "game" in source || "games" in source || "pixel" in source || "像素" in source || "厨房" in source ->
            Res.drawable.discover_art_pixel_kitchen

        "dev" in source || "code" in source || "开发" in source || "代码" in source ->
            Res.drawable.discover_art_code_check

        "learn" in source || "education" in source || "study" in source || "学习" in source || "教育" in source ->
            Res.drawable.discover_art_learning

        "design" in source || "board" in source || "art" in source || "灵感" in source || "设计" in source || "画板" in source ->
            Res.drawable.discover_art_inspiration_board

        else -> Res.drawable.discover_art_chatbot
    }
}

/**
 * Slowly-shifting soft brand blobs backdrop. `emphasized` switches to a dark
 * base colour and stronger blobs.
 */
@Composable
fun AnimatedBrandBackground(modifier: Modifier = Modifier, emphasized: Boolean = false) {
    val transition = rememberInfiniteTransition(label = "bg")
    // With Reverse, t runs 0→1 over 9 s and back over 9 s, so one full cycle takes 18 s.
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse),
        label = "t",
    )
    Canvas(modifier = modifier.fillMaxSize().background(if (emphasized) Color(0xFF071018) else AppPalette.canvas)) {
        val w = size.width
        val h = size.height
        fun blob(x: Float, y: Float, r: Float, color: Color) = drawCircle(
            brush = Brush.radialGradient(listOf(color.copy(alpha = 0.55f), Color.Transparent), center = Offset(x, y), radius = r),
            radius = r,
            center = Offset(x, y),
        )
        // At t = 0 the centre is (0.2w, 0.15h) and at t = 1 it is (0.35w, 0.2h). The radius is
        // 0.6w, so on a 1000 px wide canvas it is 600 px.
        blob(w * (0.2f + 0.15f * t), h * (0.15f + 0.05f * t), w * 0.6f, Brand.orange.copy(alpha = if (emphasized) 0.30f else 0.10f))
        // This blob drifts opposite the first horizontally, from 0.85w to 0.75w, while y goes from
        // 0.3h to 0.4h.
        blob(w * (0.85f - 0.1f * t), h * (0.3f + 0.1f * t), w * 0.55f, Brand.yellow.copy(alpha = if (emphasized) 0.22f else 0.08f))
    }
}
