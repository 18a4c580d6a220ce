/*
 * Renders the creator earnings section: a gradient balance card, a tab row for the ledger and
 * payout records, and an empty-state illustration with a message. All three public composables are
 * stateless. Amounts arrive as ready-made strings and are shown verbatim. The selected tab key and
 * withdraw presses go back to the caller through the select and withdraw callbacks, so the caller
 * owns all state and must feed the new selection back in.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows available, pending and total exactly as passed, with no formatting. The withdraw callback
 * can only fire while showWithdraw is true, because otherwise the button is not composed at all.
 */
@Composable
internal fun EarningsBalanceCard(
    available: String,
    pending: String,
    total: String,
    showWithdraw: Boolean,
    withdraw: () -> Unit,
) {
    // The clip comes before the background so the gradient keeps the rounded corners. The Canvas
    // uses matchParentSize, so it takes the size the Column gives the Box and never makes the card
    // larger.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(
            Brush.linearGradient(listOf(Color(0xFF35342E), Color(0xFF1C2423), Color(0xFF292D28))),
        ),
    ) {
        // Decorative diagonal lines in the top-left and bottom-right corners
        Canvas(Modifier.matchParentSize()) {
            val line = Color(0xFFBC8840).copy(alpha = .23f)
            // The line runs from the left edge at 18% of the height to the top edge at 20% of the
            // width. On a 300x200 px card that is (0,36) to (60,0).
            drawLine(line, Offset(0f, size.height * .18f), Offset(size.width * .2f, 0f), 1.dp.toPx())
            // The mirror line runs from the bottom edge at 72% of the width to the right edge at
            // 69% of the height. On a 300x200 px card that is (216,200) to (300,138).
            drawLine(
                line,
                Offset(size.width * .72f, size.height),
                Offset(size.width, size.height * .69f),
                1.dp.toPx(),
            )
        }
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("可用余额", color = Color(0xFFD5D9D1), fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(
                    Icons.Outlined.AccountBalanceWallet,
                    null,
                    Modifier.size(30.dp),
                    tint = Color(0xFFFFA016),
                )
                // weight(1f) gives the amount only the width left after the 30dp icon and 12dp
                // gap, so a long string wraps rather than pushing the icon out. The 42sp line
                // height spaces any wrapped lines.
                Text(
                    available,
                    Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 42.sp,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Both metrics have weight 1, so they split the width equally after the 1dp
                // divider. The 24dp start padding is applied inside the total's half, so its text
                // clears the divider while pending stays flush left.
                EarningsMetric("待结算", pending, Modifier.weight(1f))
                Box(Modifier.width(1.dp).height(34.dp).background(Color.White.copy(alpha = .16f)))
                EarningsMetric("累计收益", total, Modifier.weight(1f).padding(start = 24.dp))
            }
            if (showWithdraw) {
                Button(
                    onClick = withdraw,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF9900),
                        contentColor = Color(0xFF241C10),
                    ),
                ) { Text("立即提现", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/**
 * Stacks a small label over the value. The caller's modifier carries the row weight and any
 * padding.
 */
@Composable
private fun EarningsMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Color(0xFFBFC7C1), fontSize = 12.sp)
        Text(value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Tab keys are the literals "ledger" and "payouts". They are passed to select and compared with
 * selected, so the caller must use the same strings.
 */
@Composable
fun EarningsRecordTabs(selected: String, showPayouts: Boolean, select: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.Top) {
        Row(horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.Top) {
            val tabs = buildList {
                add("ledger" to "收益明细")
                if (showPayouts) add("payouts" to "提现记录")
            }
            // If showPayouts is true and selected matches neither key, no tab is highlighted. If
            // showPayouts is false and selected is "payouts", only the ledger tab exists and it is
            // highlighted.
            tabs.forEach { (key, label) ->
                // Without payouts the ledger tab is always the active one
                val active = selected == key || (!showPayouts && key == "ledger")
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // The callback also fires when the tab is already active, so select must
                    // accept a repeat of the current key.
                    TextButton(
                        onClick = { select(key) },
                        shape = RoundedCornerShape(6.dp),
                        contentPadding = PaddingValues(horizontal = 4.dp),
                    ) {
                        Text(
                            label,
                            color = if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                    // The indicator is always laid out and is only transparent when inactive, so
                    // the tab height stays the same when the selection changes.
                    Box(
                        Modifier.width(52.dp).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(if (active) Color(0xFFFF9900) else Color.Transparent),
                    )
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .6f))
    }
}

@Composable
internal fun EarningsEmptyState(withdrawals: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Receipt illustration drawn on a 140x120 design grid
        Canvas(Modifier.size(112.dp, 100.dp)) {
            val stroke = Color(0xFFD3A465)
            // Each grid unit is scaled separately per axis. For the 112x100dp canvas that gives sx
            // = 0.8 and sy ≈ 0.83. The circle radius uses only sx, so it stays round at 36.8dp.
            val sx = size.width / 140f
            val sy = size.height / 120f
            drawCircle(
                stroke.copy(alpha = .23f),
                46 * sx,
                Offset(70 * sx, 58 * sy),
                style = Stroke(.7f.dp.toPx()),
            )
            // The outline runs along the top edge, rounds the top-right corner, and drops to a
            // zigzag bottom that alternates between y 94 and 89. It then climbs the slanted left
            // side from (35,94) to (40,39) and rounds back to the start.
            val path = Path().apply {
                moveTo(48 * sx, 29 * sy); lineTo(76 * sx, 29 * sy)
                quadraticBezierTo(84 * sx, 29 * sy, 84 * sx, 40 * sy); lineTo(80 * sx, 94 * sy)
                lineTo(72 * sx, 89 * sy); lineTo(64 * sx, 94 * sy); lineTo(56 * sx, 89 * sy)
                lineTo(48 * sx, 94 * sy); lineTo(39 * sx, 89 * sy); lineTo(35 * sx, 94 * sy)
                lineTo(40 * sx, 39 * sy); quadraticBezierTo(40 * sx, 29 * sy, 48 * sx, 29 * sy); close()
            }
            // The fill is drawn first so the outline stroke sits on top of it.
            drawPath(path, Color(0xFFFFFBF5))
            drawPath(path, stroke, style = Stroke(1.3f.dp.toPx()))
            // Three text rules sit at y 47, 57 and 67. The last one (i == 2) ends at x 65 instead
            // of 75, so it is shorter.
            listOf(47f, 57f, 67f).forEachIndexed { i, y ->
                drawLine(
                    stroke.copy(alpha = .65f),
                    Offset(51 * sx, y * sy), Offset((if (i == 2) 65 else 75) * sx, y * sy),
                    1.8f.dp.toPx(),
                )
            }
            // This small tick starts about 49.5 grid units from the circle's centre (70,58), so it
            // sits just outside the radius-46 circle.
            drawLine(stroke, Offset(106 * sx, 24 * sy), Offset(111 * sx, 18 * sy), 1.dp.toPx())
        }
        // The withdrawals flag selects both the title and the subtitle, so each pair of strings
        // always appears together.
        Text(if (withdrawals) "暂无提现记录" else "暂无收益记录", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(
            if (withdrawals) "提交申请后，在这里查看审核与打款进度" else "作品产生收益后将在这里展示",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
