package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val GoldOrange = Color(0xFFFF8500)
private val TaojinInk = Color(0xFF315570)

@Composable
private fun RecommendationControls(opened: Boolean, opening: Boolean, enabled: Boolean, onRecommend: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(26.dp)
    // Heights grow with the font scale, never below their base size.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Worked example: at font scale 1.3 this is 62.4dp, the button 75.4dp and the step row 39dp.
    // At 0.85 the scale is held at 1, giving 48, 58 and 30dp.
    val actionHeight = (48 * fontScale).dp
    val buttonHeight = (58 * fontScale).dp
    val stepRowHeight = (30 * fontScale).dp
    Column(
        modifier.background(Color.White.copy(alpha = .72f), shape).border(1.dp, Color(0xFFFFE9D4), shape).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // On one line, SpaceBetween pushes the title and the hint to opposite edges. When large
        // text makes them too wide, the hint wraps beneath and the rows stay vertically centred
        // with a 4dp gap.
        FlowRow(
            Modifier.fillMaxWidth().heightIn(min = actionHeight),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        ) {
            // The end padding keeps a gap from the hint when both share a line.
            Row(Modifier.align(Alignment.CenterVertically).padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.AutoAwesome, null, Modifier.size(20.dp), tint = GoldOrange)
                // Opening takes priority over opened, so the preparing label shows even on a
                // repeat.
                Text(
                    if (opening) "正在准备" else if (opened) "推荐已就绪" else "新游随机推荐",
                    Modifier.padding(start = 6.dp),
                    color = TaojinInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 26.sp
                )
            }
            Row(Modifier.align(Alignment.CenterVertically), verticalAlignment = Alignment.CenterVertically) {
                Text("轻触礼盒也可开启", color = TaojinInk.copy(alpha = .8f), fontSize = 14.sp)
                Icon(Icons.Filled.TouchApp, null, Modifier.padding(start = 4.dp).size(20.dp), tint = TaojinInk.copy(alpha = .8f))
            }
        }
        Spacer(Modifier.height(8.dp))
        val buttonShape = RoundedCornerShape(19.dp)
        // Both container colors are transparent so the gradient background shows through. Disabled
        // content stays white, so while opening the button keeps the lighter gradient instead of
        // the default greyed look. It is disabled while opening, as well as when enabled is false.
        Button(
            onClick = onRecommend, enabled = enabled && !opening,
            modifier = Modifier
                .fillMaxWidth()
                .height(buttonHeight)
                .shadow(9.dp, buttonShape, ambientColor = Color(0x26FF8500), spotColor = Color(0x42FF8500))
                .background(
                    Brush.linearGradient(
                        if (opening) listOf(Color(0xFFFFB044), Color(0xFFFF9636)) else listOf(Color(0xFFFFA322), Color(0xFFFF7900))
                    ), buttonShape
                )
                .border(1.dp, Color.White.copy(alpha = .5f), buttonShape),
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White, disabledContainerColor = Color.Transparent, disabledContentColor = Color.White),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
        ) {
            // The icon follows only opened, so a repeat shows the replay icon even while opening.
            Icon(if (opened) Icons.Filled.Replay else Icons.Filled.SportsEsports, null, Modifier.size(25.dp))
            // The weight gives the label the space between the icon and the arrow circle. One line
            // with an ellipsis stops long text from overflowing the fixed button height.
            Text(
                if (opening) "正在为你推荐…" else if (opened) "再推荐一次" else "一键开玩",
                Modifier.weight(1f).padding(horizontal = 10.dp),
                fontSize = 23.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Box(Modifier.size(30.dp).background(Color.White.copy(alpha = .2f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.ArrowForward, null, Modifier.size(19.dp))
            }
        }
        // The padding sits outside the fixed height, so the row takes 22dp plus stepRowHeight.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 19.dp, bottom = 3.dp)
                .height(stepRowHeight),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RecommendationStep("01", "推荐")
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = TaojinInk.copy(alpha = .26f))
            RecommendationStep("02", "试玩")
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = TaojinInk.copy(alpha = .26f))
            RecommendationStep("03", "评价")
        }
    }
}
