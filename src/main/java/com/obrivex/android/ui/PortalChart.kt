/*
 * Draws a donut chart of how each value shares the total, with the formatted total and a short
 * hint in its centre. A light grey full ring is always drawn first. One coloured arc per value is
 * then painted over it, starting at the top and going clockwise. Values and colors are matched by
 * position. The `current` flag only picks which hint text appears under the number.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PortalChart(
    total: Long?,
    values: List<Long>,
    colors: List<Color>,
    current: Boolean,
) {
    Box(
        modifier = Modifier.size(142.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .size(138.dp)
                .semantics {
                    contentDescription = "互动总计 ${portalNumber(total)}"
                },
        ) {
            // The stroke is centred on the arc path, so half of its 20dp width (10dp) reaches
            // outward; a 12dp inset keeps it inside the canvas, and on the 138dp canvas the arc
            // box is 114dp.
            val inset = 12.dp.toPx()
            val arcSize = Size(size.width - 2 * inset, size.height - 2 * inset)
            // Full background ring behind the per-metric segments
            drawArc(
                color = Color(0xFFEDF0F4),
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = 20.dp.toPx()),
            )
            // With a null or zero total no segments are drawn, which avoids dividing by zero and
            // leaves only the grey ring.
            if (total != null && total > 0L) {
                var start = -90f
                // Each value draws colors[index], so colors needs at least as many entries as
                // values. With total 200 and values 50 and 150, the sweeps are 90° and 270°.
                values.forEachIndexed { index, value ->
                    val sweep = value.toFloat() / total * 360f
                    drawArc(
                        color = colors[index],
                        startAngle = start,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(width = 20.dp.toPx()),
                    )
                    // Each segment starts where the previous one ended. If the values do not sum
                    // to total, the ring is left partly grey or drawn past a full turn.
                    start += sweep
                }
            }
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = portalNumber(total),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            PortalHint(if (current) "保留记录" else "区间互动")
        }
    }
}
