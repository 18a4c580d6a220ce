/*
 * Draws the empty-state card for the frequently played list: a heading row with an orange accent
 * bar, then a cream card that holds two lines of text, a discover button and a pixel-art gamepad.
 * The only input, onDiscover, goes straight to the button's click handler. Sizes and colours are
 * fixed in dp, sp and hex.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val InvitationInk = Color(0xFF151718)
private val InvitationOrange = Color(0xFFFF9800)
private val InvitationCream = Color(0xFFFCF7ED)

@Composable
fun MoreFrequentEmptyState(onDiscover: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 22.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A 4 by 16 dp spacer painted orange with drawBehind serves as the accent bar beside
            // the heading.
            Spacer(Modifier.width(4.dp).height(16.dp).drawBehind { drawRect(InvitationOrange) })
            Spacer(Modifier.width(9.dp))
            // heading() marks this text as a heading for accessibility services.
            Text("常玩游戏", modifier = Modifier.semantics { heading() }, color = InvitationInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(2.dp))
        Surface(shape = AppCorners.card, color = InvitationCream, border = BorderStroke(0.7.dp, Color(0xFFFFC475))) {
            // drawBehind comes before padding, so the decorative squares are placed against the
            // card's full width, not the padded content.
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().drawBehind {
                    // With p = 4 dp, the first square is 8 dp wide at x = width − 20 dp, y = 8 dp.
                    // The second is 8 dp wide at x = width − 12 dp, y = 16 dp. They overlap by 4
                    // dp horizontally and both sit in the top-right corner behind the gamepad.
                    val p = 4.dp.toPx()
                    drawRect(InvitationOrange.copy(alpha = 0.14f), topLeft = Offset(size.width - p * 5, p * 2), size = Size(p * 2, p * 2))
                    drawRect(InvitationOrange.copy(alpha = 0.10f), topLeft = Offset(size.width - p * 3, p * 4), size = Size(p * 2, p * 2))
                }.padding(horizontal = 10.dp)
            ) {
                Row(Modifier.fillMaxWidth().padding(vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text and button all width left over after the fixed 82
                    // dp gamepad.
                    Column(Modifier.weight(1f)) {
                        InvitationCopy(Modifier.fillMaxWidth())
                        Spacer(Modifier.height(13.dp))
                        InvitationCommand(Modifier.fillMaxWidth(), onDiscover)
                    }
                    PixelInvitationGamepad(Modifier.size(82.dp))
                }
            }
        }
    }
}

@Composable private fun InvitationCopy(modifier: Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Text("开启你的第一场冒险", color = InvitationInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
        Text("游玩后，作品会自动留在这里", color = Color(0xFF73777C), fontSize = 11.sp, lineHeight = 14.sp)
    }
}

@Composable private fun InvitationCommand(modifier: Modifier, onClick: () -> Unit) {
    // The button's container is transparent and its content padding is zero, so only the inner
    // gradient box is visible. heightIn(min = 48.dp) keeps the touch target taller than the 40 dp
    // visible bar.
    Button(onClick = onClick, modifier = modifier.heightIn(min = 48.dp), shape = AppCorners.control, colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White), contentPadding = PaddingValues(0.dp)) {
        Box(Modifier.fillMaxWidth().height(40.dp).clip(AppCorners.control).background(Brush.horizontalGradient(listOf(Color(0xFFFF6A4C), InvitationOrange))).border(2.dp, Color(0xFF8B3313), AppCorners.control), contentAlignment = Alignment.Center) { Text("去发现", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}

// Pixel-art gamepad drawn on a 20-cell grid, centred in the canvas.
@Composable
private fun PixelInvitationGamepad(modifier: Modifier) = Canvas(modifier) {
    // cell is sized from the shorter side, so the 20-cell width always fits. For an 82 dp square,
    // cell = 4.1 dp. The drawing area is then 82 by 69.7 dp, so body = (0, 6.15 dp).
    val cell = size.minDimension / 20f
    val body = Offset((size.width - 20 * cell) / 2f, (size.height - 17 * cell) / 2f)
    // block fills a rectangle in grid units relative to body. For example, block(5, 6, 1, 3)
    // covers 1 by 3 cells starting at column 5, row 6.
    fun block(x: Int, y: Int, w: Int, h: Int, color: Color) = drawRect(color, topLeft = body + Offset(x * cell, y * cell), size = Size(w * cell, h * cell))
    fun silhouette(points: List<Pair<Int, Int>>, color: Color) {
        // The first point starts the path and each later point adds a straight edge. close() joins
        // the last point back to the first before the path is filled.
        val path = Path(); points.forEachIndexed { i, p -> val x = body.x + p.first * cell; val y = body.y + p.second * cell; if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }; path.close(); drawPath(path, color)
    }
    silhouette(listOf(4 to 2, 7 to 2, 7 to 3, 13 to 3, 13 to 2, 16 to 2, 16 to 3, 18 to 3, 18 to 5, 19 to 5, 19 to 12, 18 to 12, 18 to 15, 15 to 15, 15 to 14, 13 to 14, 13 to 12, 7 to 12, 7 to 14, 5 to 14, 5 to 15, 2 to 15, 2 to 12, 1 to 12, 1 to 5, 2 to 5, 2 to 3, 4 to 3), InvitationInk)
    // This fill is drawn over the dark outer silhouette and sits mostly one cell inside it, so the
    // dark shape shows only as an outline.
    silhouette(listOf(4 to 3, 6 to 3, 6 to 4, 14 to 4, 14 to 3, 16 to 3, 16 to 4, 17 to 4, 17 to 6, 18 to 6, 18 to 12, 17 to 12, 17 to 14, 15 to 14, 15 to 13, 14 to 13, 14 to 11, 6 to 11, 6 to 13, 5 to 13, 5 to 14, 3 to 14, 3 to 12, 2 to 12, 2 to 6, 3 to 6, 3 to 4, 4 to 4), Color(0xFFFFF3D9))
    // The two orange blocks overlap to form a plus shape centred on cell (5, 7). The remaining
    // blocks are painted on top of the light fill.
    block(5, 6, 1, 3, InvitationOrange); block(4, 7, 3, 1, InvitationOrange); block(13, 6, 2, 2, Color(0xFFFF7900)); block(15, 8, 2, 2, Color(0xFFFF5F37)); block(8, 9, 2, 1, Color(0xFFDFCEAC)); block(11, 9, 2, 1, Color(0xFFDFCEAC))
    // These single cells lie outside the gamepad outline: two at the top-left and a faded one at
    // (18, 16).
    block(0, 1, 1, 1, InvitationOrange); block(1, 0, 1, 1, InvitationOrange); block(18, 16, 1, 1, InvitationOrange.copy(alpha = .3f))
}
