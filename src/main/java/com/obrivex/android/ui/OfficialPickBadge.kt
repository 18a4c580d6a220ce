/*
 * Renders a work title followed by the badges and honors that apply to it, and draws the
 * seal-style badge icon. AppWorkName reads badge and honor lists from two registries as Compose
 * state, picks the ones matching the work's flags and type, and merges them into display items
 * through workNameVisuals. Items with a SEAL badge are drawn by OfficialPickBadge as a vector
 * medal on a Canvas, other badges become bordered text chips, and badge-less items fall back to
 * HonorMedal. Colours come from hex strings on the badge, parsed by badgeColor.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.WorkBadge
import com.obrivex.android.platform.WorkBadgeRegistry
import com.obrivex.android.platform.WorkHonorRegistry
import com.obrivex.android.platform.defaultOfficialBadge
import com.obrivex.android.platform.matchingWorkBadges
import com.obrivex.android.platform.matchingWorkHonors
import com.obrivex.android.platform.workNameVisuals

@Composable
fun OfficialPickBadge(
    iconSize: Dp = 20.dp,
    badge: WorkBadge = defaultOfficialBadge,
) {
    // Both paths are laid out in a 24x24 viewport and scaled to the canvas size.
    val medal = remember {
        // A closed 20-vertex outline that alternates between points near the viewport edge and
        // points slightly further in, giving a scalloped rim. remember keeps one Path for each
        // call site across recompositions.
        Path().apply {
            moveTo(12f, 1.5f)
            lineTo(15f, 3.4f)
            lineTo(18.5f, 3.5f)
            lineTo(20.6f, 6.5f)
            lineTo(20.5f, 10f)
            lineTo(22.5f, 12f)
            lineTo(20.5f, 15f)
            lineTo(20.5f, 18.5f)
            lineTo(17.5f, 20.6f)
            lineTo(14f, 20.5f)
            lineTo(12f, 22.5f)
            lineTo(9f, 20.5f)
            lineTo(5.5f, 20.5f)
            lineTo(3.4f, 17.5f)
            lineTo(3.5f, 14f)
            lineTo(1.5f, 12f)
            lineTo(3.5f, 9f)
            lineTo(3.5f, 5.5f)
            lineTo(6.5f, 3.4f)
            lineTo(10f, 3.5f)
            close()
        }
    }
    // A four-armed star centred at (12, 12) with its tips 7 units out, painted over the medal in
    // the foreground colour.
    val spark = remember {
        Path().apply {
            moveTo(12f, 5f)
            lineTo(13.9f, 9.9f)
            lineTo(19f, 12f)
            lineTo(13.9f, 14.1f)
            lineTo(12f, 19f)
            lineTo(10.1f, 14.1f)
            lineTo(5f, 12f)
            lineTo(10.1f, 9.9f)
            close()
        }
    }
    Canvas(
        modifier = Modifier
            .size(iconSize)
            .semantics { contentDescription = badge.name },
    ) {
        // Separate x and y factors stretch the drawing to fit a non-square canvas. With the
        // default 20.dp at density 2 the canvas is 40px wide, so the scale is 40 / 24 ≈ 1.67.
        // Pivoting at Offset.Zero keeps the path origin at the canvas corner.
        val scale = size.width / 24f
        val scaleY = size.height / 24f
        withTransform({ scale(scale, scaleY, pivot = Offset.Zero) }) {
            // The order matters: the spark is drawn second so it sits on top of the medal.
            drawPath(medal, color = badgeColor(badge.background))
            drawPath(spark, color = badgeColor(badge.foreground))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppWorkName(
    text: String,
    modifier: Modifier = Modifier,
    tmdb: Boolean = false,
    mediaType: String = "",
    workType: String = "",
    officialRequired: Boolean = false,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 16.sp,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    style: TextStyle = LocalTextStyle.current,
) {
    // Collecting the registry state recomposes this call whenever a new badge list is published,
    // and that new list also changes the remember key below.
    val badges by WorkBadgeRegistry.state.collectAsState()
    val visible = remember(badges, tmdb, mediaType, workType, officialRequired) {
        matchingWorkBadges(badges, tmdb, mediaType, workType).filter {
            // With officialRequired false every matching badge passes; with it true only badges
            // whose source is OFFICIAL_SELECTION remain. Honors are not filtered by this flag.
            !officialRequired || it.source == "OFFICIAL_SELECTION"
        }
    }
    val honors by WorkHonorRegistry.state.collectAsState()
    val labels = workNameVisuals(visible, matchingWorkHonors(honors, workType))
    Row(modifier, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // Weight without fill lets the title take only the width it needs but still shrink, with
        // an ellipsis by default, so the labels after it stay visible.
        Text(
            text,
            Modifier.weight(1f, fill = false),
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            lineHeight = lineHeight,
            overflow = overflow,
            maxLines = maxLines,
            style = style,
        )
        if (labels.isNotEmpty()) {
            Spacer(Modifier.width(4.dp))
            // Labels wrap onto extra rows, 3dp apart, once their total width exceeds 180dp.
            FlowRow(Modifier.widthIn(max = 180.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                labels.forEach { visual ->
                    val badge = visual.badge
                    // An item without a badge shows its honor medal, or nothing if it has no
                    // honor. A SEAL icon is sized from the title font: 16.sp at font scale 1 gives
                    // 16dp × 1.15 = 18.4dp, while 30.sp gives 34.5dp and is clamped to 28dp. Other
                    // badges become chips whose line height is 1.2 times their font size, so a
                    // font size of 10 gives 12sp.
                    if (badge == null) visual.honor?.let { HonorMedal(it.medal, label = visual.label) }
                    else if (badge.appearance == "SEAL") OfficialPickBadge(
                        iconSize = (with(LocalDensity.current) { fontSize.toDp() } * 1.15f).coerceIn(16.dp, 28.dp),
                        badge = badge,
                    )
                    else Text(
                        badge.label,
                        Modifier
                            .background(badgeColor(badge.background), RoundedCornerShape(badge.radius.dp))
                            .border(1.dp, badgeColor(badge.border), RoundedCornerShape(badge.radius.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp)
                            .semantics { contentDescription = badge.name },
                        color = badgeColor(badge.foreground),
                        fontSize = badge.fontSize.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (badge.fontSize * 1.2f).sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// Parses a hex colour string with an optional leading '#', forcing full opacity.
private fun badgeColor(value: String): Color = Color((value.removePrefix("#").toLong(16) or 0xFF000000).toInt())
