/*
 * Draws a competition promo card in Compose. A cropped background picture fills a rounded box, and
 * a column over it stacks the wordmark, an optional edition pill, the name, the second title, a
 * status pill, an optional prize budget, an optional date range and a fixed closing banner.
 * Height, wordmark width and name font size scale from the box's measured width, so the card
 * adapts to its slot. Each optional row appears only when its data is present, and the status
 * label is judged against the `now` the caller passes in.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.PublicActivity
import com.obrivex.android.platform.formatBeijingDateTime
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.competition_arcade
import com.obrivex.android.resources.competition_wordmark
import org.jetbrains.compose.resources.painterResource
import kotlin.collections.getOrNull
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * `compact` only shrinks the corner radius from 14dp to 12dp. `now` is passed straight to the
 * status label, so the card reads state against the caller's clock.
 */
@Composable
internal fun CompetitionFeature(
    edition: String,
    gold: Color,
    name: String,
    titles: List<String>,
    activity: PublicActivity,
    now: Long,
    compact: Boolean = false,
) {
    // `BoxWithConstraints` exposes `maxWidth`, which the height floor, wordmark width and name
    // font size below all scale from.
    BoxWithConstraints(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(if (compact) 12.dp else 14.dp)),
    ) {
        // `matchParentSize` sizes the picture to the box after the column is measured, so the
        // picture never sets the card's size. Crop fills it edge to edge, and the outer clip
        // rounds its corners.
        Image(
            painter = painterResource(Res.drawable.competition_arcade),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // The height floor is 85.5% of the width, capped at 440dp. A 400dp card gets 342dp, and a
        // 600dp card gets 513dp, capped to 440dp.
        val minHeight = (maxWidth * 0.855f).coerceAtMost(440.dp)
        // With that floor and `SpaceBetween`, spare height is spread between the children instead
        // of collecting at the bottom.
        Column(
            Modifier.fillMaxWidth().heightIn(min = minHeight).padding(
                horizontal = 17.dp,
                vertical = 18.dp,
            ),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // The width is a quarter of the box's `maxWidth`, not the padded column's. `Fit` with
            // `CenterStart` keeps the wordmark left-aligned inside its 24dp-high slot.
            Image(
                painter = painterResource(Res.drawable.competition_wordmark),
                contentDescription = "wovoon",
                modifier = Modifier.width(this@BoxWithConstraints.maxWidth * .25f).height(24.dp),
                alignment = Alignment.CenterStart,
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(8.dp))
            // The edition pill is skipped when the text is empty or only whitespace.
            if (edition.isNotBlank()) Surface(shape = RoundedCornerShape(50), color = Color(0xFF4E285F), border = BorderStroke(1.3.dp, gold)) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp), contentAlignment = Alignment.Center) {
                    Text(edition, color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                }
            }
            // The font size is 8.3% of the width in sp, clamped to 25–36. A 360dp width gives
            // about 29.9sp, 250dp gives 20.75, raised to 25, and 500dp gives 41.5, lowered to 36.
            Text(
                name,
                modifier = Modifier.fillMaxWidth(.65f),
                color = Color.White,
                fontSize = (this@BoxWithConstraints.maxWidth.value * 0.083f).coerceIn(25f, 36f).sp,
                fontWeight = FontWeight.Black,
                lineHeight = 38.sp,
            )
            // A Spacer with a background draws a 30×3dp orange accent bar.
            Spacer(Modifier.width(30.dp).height(3.dp).background(Color(0xFFFF851A), RoundedCornerShape(50)))
            // Shows the second title, trimmed. Nothing is drawn when `titles` has fewer than two
            // entries.
            titles.getOrNull(1)?.trim()?.let { Text(it, modifier = Modifier.fillMaxWidth(.58f), color = Color.White, fontSize = 14.sp, lineHeight = 18.sp) }
            Spacer(Modifier.height(8.dp))
            Surface(shape = RoundedCornerShape(50), color = Color.White) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp), contentAlignment = Alignment.Center) {
                    // `competitionStateLabel` builds the label from the status, start, end and
                    // `now`.
                    Text(
                        competitionStateLabel(activity.status, activity.startsAt, activity.endsAt, now),
                        color = Color(0xFFDC98DE),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Budget shown with thousands separators on the integer part; the fraction is kept as is.
            activity.policy?.cashBudget?.takeIf { (it.toDoubleOrNull() ?: .0) > .0 }?.let {
                // For example, "1234567.50" keeps "1234567", which reversed is "7654321" and
                // chunks into 765, 432, 1; joined and reversed again it becomes "1,234,567", and
                // then ".50" is appended. Without a dot the suffix is empty. The `takeIf` above
                // hides blank, non-numeric, zero or negative budgets.
                val grouped = it.substringBefore('.').reversed().chunked(3).joinToString(",").reversed() + it.removePrefix(it.substringBefore('.'))
                Surface(shape = RoundedCornerShape(50), color = Color(0xFF502453), border = BorderStroke(1.dp, gold)) {
                    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp), contentAlignment = Alignment.Center) {
                        Text("奖池 $grouped 元", color = gold, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            // This row appears only when `competitionWindow` returns a pair, which is destructured
            // into start and end.
            activity.competitionWindow()?.let { (start, end) -> Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.DateRange, null, Modifier.size(16.dp), tint = Color.White)
                // Keeps only the text before the first space of each formatted timestamp, so the
                // range shows dates without their times.
                Text(
                    "${formatBeijingDateTime(start).substringBefore(' ')} – ${formatBeijingDateTime(end).substringBefore(' ')}",
                    color = Color.White,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            } }
            // The closing banner is always drawn, with fixed text that does not depend on
            // `activity`.
            Surface(shape = RoundedCornerShape(50), color = Color(0xFFEF690D)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Bolt, null, Modifier.size(14.dp), tint = Color.White)
                    Text("瘋狂的赛车 · 玩法背后的玄机", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
