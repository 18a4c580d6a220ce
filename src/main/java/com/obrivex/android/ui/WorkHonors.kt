/*
 * Draws a work's honors in Compose, either as a compact row of medal icons or as a column of
 * full-width banners. Both entry points collect WorkHonorRegistry.state, so they recompose when it
 * changes, and filter the honors that matchingWorkHonors returns by suffixEnabled or
 * detailEnabled. Medals and laurels are drawn on a Canvas in fixed design units (32x36 and 20x32)
 * and then scaled to the real canvas size. Colours come from a fixed medal palette or from each
 * honor's hex strings.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.WorkHonorRegistry
import com.obrivex.android.platform.matchingWorkHonors

/**
 * Returns a pair of light fill and dark outline colours; only "SILVER" and "BRONZE" have their own
 * palette, so "GOLD" and any other string, including "NONE", get the gold colours.
 */
private fun medalColors(medal: String): Pair<Color, Color> = when (medal) {
    "SILVER" -> Color(0xFFD6E0EB) to Color(0xFF77889F)
    "BRONZE" -> Color(0xFFE9AF82) to Color(0xFFA45B34)
    else -> Color(0xFFF7CB56) to Color(0xFFB87914)
}

@Composable
fun HonorMedal(medal: String, label: String, iconSize: Dp = 23.dp) {
    val colors = medalColors(medal)
    // The width is 8/9 of the height, which matches the 32:36 design space; the default 23dp gives
    // a width of about 20.4dp. The label becomes the accessibility description.
    Canvas(
        modifier = Modifier
            .size(width = iconSize * (8f / 9f), height = iconSize)
            .semantics { contentDescription = label },
    ) {
        // Maps design units to pixels, so a 64x72 px canvas gives 2 on both axes; scaling about
        // Offset.Zero keeps design point (0,0) at the top-left corner.
        val scaleX = size.width / 32f
        val scaleY = size.height / 36f
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            // Two closed ribbon tails that share the vertex (18,22); they are drawn before the
            // disc so that the disc covers their upper ends.
            val ribbons = Path().apply {
                moveTo(8f, 21f)
                lineTo(4f, 35f)
                lineTo(11f, 31f)
                lineTo(15f, 35f)
                lineTo(18f, 22f)
                close()
                moveTo(18f, 22f)
                lineTo(21f, 35f)
                lineTo(25f, 31f)
                lineTo(31f, 34f)
                lineTo(25f, 20f)
                close()
            }
            drawPath(ribbons, colors.first)
            // Stroke widths are in design units, so the outline grows and shrinks with the icon.
            drawPath(ribbons, colors.second, style = Stroke(width = 0.6f))
            // The disc at (16,15) with radius 13.5 spans x 2.5 to 29.5 and y 1.5 to 28.5; its
            // diagonal gradient runs from a white highlight at the top-left to the dark colour at
            // the bottom-right.
            drawCircle(
                brush = Brush.linearGradient(
                    listOf(Color.White, colors.first, colors.first, colors.second),
                    start = Offset(2f, 2f),
                    end = Offset(30f, 30f),
                ),
                radius = 13.5f,
                center = Offset(16f, 15f),
            )
            drawCircle(colors.second, radius = 13.5f, center = Offset(16f, 15f), style = Stroke(width = 1f))
            drawCircle(colors.second, radius = 10f, center = Offset(16f, 15f), style = Stroke(width = 0.8f))
            // Ten vertices alternate between outer and inner points to form a five-pointed star,
            // with its top at (16,8) and its body around the disc centre.
            val star = Path().apply {
                moveTo(16f, 8f)
                lineTo(18.2f, 12.5f)
                lineTo(23.2f, 13.2f)
                lineTo(19.6f, 16.7f)
                lineTo(20.4f, 21.7f)
                lineTo(16f, 19.3f)
                lineTo(11.6f, 21.7f)
                lineTo(12.4f, 16.7f)
                lineTo(8.8f, 13.2f)
                lineTo(13.8f, 12.5f)
                close()
            }
            drawPath(star, colors.second)
        }
    }
}

@Composable
fun WorkHonorSuffix(workId: String) {
    val honorState by WorkHonorRegistry.state.collectAsState()
    val honors = matchingWorkHonors(honorState, workId).filter { it.suffixEnabled }
    // Draws nothing when no suffix honor carries a real medal; none() is true on an empty list, so
    // having no honors also returns early.
    if (honors.none { it.medal != "NONE" }) return

    Row(
        modifier = Modifier.padding(start = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed order puts gold before silver before bronze, and medal values outside these
        // three are never drawn here. Each grade gets one icon, whose description joins the titles
        // of all honors of that grade with a fullwidth semicolon.
        listOf("GOLD", "SILVER", "BRONZE").forEach { medal ->
            val medalHonors = honors.filter { it.medal == medal }
            if (medalHonors.isNotEmpty()) {
                HonorMedal(medal, medalHonors.joinToString("\uff1b") { it.title })
            }
        }
    }
}

@Composable
fun WorkHonors(workId: String) {
    val honorState by WorkHonorRegistry.state.collectAsState()
    val honors = matchingWorkHonors(honorState, workId).filter { it.detailEnabled }
    // Returning early avoids leaving an empty padded Column when nothing is detail-enabled.
    if (honors.isEmpty()) return

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        honors.forEach { honor ->
            val shape = RoundedCornerShape(honor.radius.dp)
            val backgroundColor = honorColor(honor.background)
            val foregroundColor = honorColor(honor.foreground)
            val borderColor = honorColor(honor.border)
            // Each banner fades from white to the honor's background and back to white, with a
            // laurel at each end drawn in the border colour.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.horizontalGradient(listOf(Color.White, backgroundColor, Color.White)), shape)
                    .border(1.dp, borderColor, shape)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HonorLaurel(borderColor)
                // weight(1f) gives this row all the width between the two laurels, and its content
                // is centred within that width.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The medal is drawn only for a real grade, at 30dp, followed by a 7dp gap.
                    if (honor.medal != "NONE") {
                        HonorMedal(honor.medal, honor.title, iconSize = 30.dp)
                        Spacer(Modifier.width(7.dp))
                    }
                    // With fill = false the text row takes only the width it needs, up to what is
                    // left, so short text stays centred instead of stretching.
                    Row(
                        modifier = Modifier.weight(1f, fill = false),
                        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Used together with lineHeight set equal to fontSize, trimming both ends
                        // centres each line box on its glyphs. This lets texts of different sizes
                        // line up on the same vertical centre.
                        val honorTextStyle = TextStyle(
                            platformStyle = platformTextStyleNoFontPadding(),
                            lineHeightStyle = LineHeightStyle(
                                alignment = LineHeightStyle.Alignment.Center,
                                trim = LineHeightStyle.Trim.Both,
                            ),
                        )
                        // Only the edition name is weighted, so it is the one that shrinks or
                        // wraps when space runs short, while the dot and the prize name keep their
                        // natural width.
                        Text(
                            honor.editionName,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .align(Alignment.CenterVertically),
                            color = foregroundColor,
                            fontSize = honor.fontSize.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = honor.fontSize.sp,
                            style = honorTextStyle,
                        )
                        Text(
                            "\u00b7",
                            modifier = Modifier.align(Alignment.CenterVertically),
                            color = foregroundColor,
                            fontSize = honor.fontSize.sp,
                            lineHeight = honor.fontSize.sp,
                            style = honorTextStyle,
                        )
                        // The prize name is 4sp larger than the honor's fontSize; for example, 14
                        // gives 18sp for both its size and its line height.
                        Text(
                            honor.prizeName,
                            modifier = Modifier.align(Alignment.CenterVertically),
                            color = foregroundColor,
                            fontSize = (honor.fontSize + 4).sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = (honor.fontSize + 4).sp,
                            style = honorTextStyle,
                        )
                    }
                }
                HonorLaurel(borderColor, mirrored = true)
            }
        }
    }
}

// Parses a hex colour string and forces it fully opaque.
private fun honorColor(value: String): Color = Color((value.removePrefix("#").toLong(16) or 0xFF000000L).toInt())

/**
 * The canvas is 16x28dp but the design space is 20x32, so the horizontal scale (width/20) is
 * smaller than the vertical one (height/32) and the laurel is drawn slightly narrowed.
 */
@Composable
private fun HonorLaurel(color: Color, mirrored: Boolean = false) {
    Canvas(modifier = Modifier.size(width = 16.dp, height = 28.dp)) {
        withTransform({
            // When mirrored is true, a -1 horizontal scale about the canvas's vertical centre line
            // flips the drawing, making the right-hand laurel mirror the left one. This outer
            // transform wraps the design-unit scaling inside it.
            scale(scaleX = if (mirrored) -1f else 1f, scaleY = 1f, pivot = Offset(size.width / 2f, 0f))
        }) {
            val sx = size.width / 20f
            val sy = size.height / 32f
            withTransform({ scale(sx, sy, Offset.Zero) }) {
                // The stem curves from the bottom right at (16,29) up to (9,3) and is stroked at
                // 1.3 design units.
                val stem = Path().apply {
                    moveTo(16f, 29f)
                    cubicTo(5f, 24f, 3f, 15f, 9f, 3f)
                }
                drawPath(stem, color, style = Stroke(width = 1.3f))
                // Seven closed leaf shapes sit along the stem and are filled in one drawPath call.
                val leaves = Path().apply {
                    moveTo(8f, 9f)
                    cubicTo(3f, 8f, 4f, 3f, 9f, 1f)
                    cubicTo(11f, 5f, 11f, 7f, 8f, 9f)
                    close()
                    moveTo(6f, 15f)
                    cubicTo(1f, 13f, 1f, 9f, 3f, 7f)
                    cubicTo(7f, 9f, 8f, 12f, 6f, 15f)
                    close()
                    moveTo(7f, 21f)
                    cubicTo(1f, 20f, 0f, 16f, 1f, 14f)
                    cubicTo(6f, 15f, 8f, 18f, 7f, 21f)
                    close()
                    moveTo(11f, 26f)
                    cubicTo(5f, 27f, 2f, 23f, 2f, 21f)
                    cubicTo(8f, 21f, 10f, 23f, 11f, 26f)
                    close()
                    moveTo(6f, 15f)
                    cubicTo(6f, 9f, 10f, 8f, 13f, 8f)
                    cubicTo(13f, 12f, 10f, 15f, 6f, 15f)
                    close()
                    moveTo(8f, 22f)
                    cubicTo(7f, 17f, 10f, 14f, 13f, 14f)
                    cubicTo(14f, 18f, 12f, 21f, 8f, 22f)
                    close()
                    moveTo(13f, 27f)
                    cubicTo(10f, 23f, 12f, 20f, 15f, 19f)
                    cubicTo(17f, 23f, 16f, 26f, 13f, 27f)
                    close()
                }
                drawPath(leaves, color)
            }
        }
    }
}
