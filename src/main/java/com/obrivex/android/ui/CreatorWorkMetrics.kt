/*
 * Renders a work's six counters as a panel with two traffic figures on a tinted column and four
 * engagement figures with icons. The JsonValue entry point reads each count from the work, fills
 * the gold and dirt counts from a remembered vote state when the work lacks them, and passes
 * labelled metrics to the list overload. That overload measures the numbers at 12sp against each
 * column's budget. From this it picks a side-by-side or stacked layout, and decides whether
 * engagement numbers sit beside their labels. ExactMetricNumber then shrinks each number until it
 * fits its width on one line.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.WorkVoteState

/**
 * Null and negative counts both show as a dash, so 42 gives "42" while -1 or a missing value gives
 * "—".
 */
fun creatorMetricNumber(value: Long?): String = value?.takeIf { it >= 0 }?.toString() ?: "—"

/**
 * The work's own field wins whenever metricCount finds one. Only goldCount and dirtCount fall back
 * to the vote state, and only that fallback is range-checked: it is kept when in 0 until
 * 9007199254740992 and becomes null otherwise.
 */
fun creatorWorkMetricCount(
    work: JsonValue,
    field: String,
    vote: WorkVoteState?
): Long? = metricCount(work, field)
    ?: when (field) {
        "goldCount" -> vote?.goldCount
        "dirtCount" -> vote?.dirtCount
        else -> null
    }?.takeIf { it in 0 until 9007199254740992L }

@Composable
fun CreatorWorkMetrics(
    work: JsonValue,
    modifier: Modifier = Modifier
) {
    // The vote is looked up only for a published work with a non-blank id that lacks a gold or
    // dirt count; in every other case vote stays null and those two counts come from the work
    // alone.
    val vote = if (
        text(work, "status") == "PUBLISHED" &&
        text(work, "id").isNotBlank() &&
        (metricCount(work, "goldCount") == null || metricCount(work, "dirtCount") == null)
    ) rememberWorkVote(text(work, "id")).state else null
    // These label strings must match the ones the list overload and EngagementMetrics look for,
    // since both select and style metrics by label text.
    CreatorWorkMetrics(
        listOf(
            "浏览" to "viewCount",
            "点金" to "goldCount",
            "点屎" to "dirtCount",
            "收藏" to "favoriteCount",
            "评论" to "commentCount",
            "下载" to "downloadCount"
        ).map { (label, field) ->
            CreatorWorkMetric(label, creatorWorkMetricCount(work, field, vote))
        },
        modifier
    )
}

@Composable
fun CreatorWorkMetrics(metrics: List<CreatorWorkMetric>, modifier: Modifier = Modifier) {
    if (metrics.isEmpty()) return
    // Labels absent from metrics become null entries that show as a dash, so the groups always
    // hold two and four rows in this fixed order; metrics with any other label are never shown.
    val traffic = listOf("浏览", "下载").map { label ->
        metrics.firstOrNull { it.label == label } ?: CreatorWorkMetric(label, null)
    }
    val engagement = listOf("点金", "点屎", "收藏", "评论").map { label ->
        metrics.firstOrNull { it.label == label } ?: CreatorWorkMetric(label, null)
    }
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp)
    val numberStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
    val dividerColor = MaterialTheme.colorScheme.outlineVariant
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Each budget subtracts that column's horizontal padding on both sides (16dp for traffic,
        // 14dp for engagement); at a 360dp width this gives 360*0.46-32 = 133.6dp and 360*0.54-28
        // = 166.4dp.
        val trafficLimit = with(density) { (maxWidth * 0.46f - 32.dp).toPx() }
        val engagementLimit = with(density) { (maxWidth * 0.54f - 28.dp).toPx() }
        val engagementLabelWidth = engagement
            .maxOf { measurer.measure(AnnotatedString(it.label), labelStyle).size.width }
        // Side by side only when every number fits its column at the smallest size.
        val inline = traffic.all {
            measurer.measure(AnnotatedString(creatorMetricNumber(it.value)), numberStyle.copy(fontSize = 12.sp)).size.width <= trafficLimit
        } && engagement.all {
            measurer.measure(AnnotatedString(creatorMetricNumber(it.value)), numberStyle.copy(fontSize = 12.sp)).size.width <= engagementLimit
        }
        // The number goes on the label's row only if it fits beside icon and label.
        val trailingBesideLabel = engagement.all {
            // Using the widest engagement label means all four rows share one decision, with a
            // fixed 38dp added on top of number and label.
            measurer.measure(AnnotatedString(creatorMetricNumber(it.value)), numberStyle.copy(fontSize = 12.sp)).size.width + engagementLabelWidth + with(density) { 38.dp.toPx() } <= engagementLimit
        }
        // Grows with font scale: at 1x, 24sp equals 24dp and the result is 48dp; at 2x it is 48+24
        // = 72dp.
        val rowMinHeight = maxOf(
            48.dp,
            with(density) { 24.sp.toDp() } + 24.dp
        )
        // With numbers below the labels, a row must hold the icon or label line, the 20sp number
        // line and 20dp of padding and spacer; at 1x that is 18+20+20 = 58dp.
        val engagementRowMinHeight = if (trailingBesideLabel) rowMinHeight else maxOf(
            rowMinHeight,
            maxOf(18.dp, with(density) { 16.sp.toDp() }) +
                with(density) { 20.sp.toDp() } +
                20.dp
        )
        Column {
            HorizontalDivider(color = dividerColor)
            if (inline) {
                // Engagement is measured first because the traffic rows copy its height: each of
                // the two traffic rows gets half the engagement height less one divider as its
                // minimum, so both columns end level.
                SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
                    val divider = 1.dp.roundToPx()
                    // Example: 1000px wide with a 3px divider gives traffic (997*0.46).toInt() =
                    // 458px and engagement 1000-3-458 = 539px, so the engagement side absorbs the
                    // rounding and the widths sum exactly.
                    val trafficWidth = ((constraints.maxWidth - divider) * 0.46f).toInt()
                    val engagementWidth = constraints.maxWidth - divider - trafficWidth
                    // Min and max width are both set to the column width while height stays
                    // unbounded, so the content chooses its own height.
                    val engagementPlaceable = subcompose("engagement") {
                        EngagementMetrics(engagement, Modifier.fillMaxWidth(), engagementRowMinHeight, trailingBesideLabel)
                    }.single().measure(Constraints(engagementWidth, engagementWidth))
                    val trafficPlaceable = subcompose("traffic") {
                        TrafficMetrics(traffic, Modifier.fillMaxWidth(), ((engagementPlaceable.height - divider) / 2f).toDp())
                    }.single().measure(Constraints(trafficWidth, trafficWidth))
                    // Traffic can still grow past the height it was given as a minimum, so the
                    // taller column sets the row height.
                    val height = maxOf(trafficPlaceable.height, engagementPlaceable.height)
                    // The vertical divider is fixed to 1dp wide and the shared height so it spans
                    // both columns.
                    val dividerPlaceable = subcompose("divider") {
                        VerticalDivider(color = dividerColor)
                    }.single().measure(Constraints.fixed(divider, height))
                    layout(constraints.maxWidth, height) {
                        trafficPlaceable.placeRelative(0, 0)
                        dividerPlaceable.placeRelative(trafficWidth, 0)
                        engagementPlaceable.placeRelative(trafficWidth + divider, 0)
                    }
                }
            } else {
                // Stacked, each traffic row gets 1.5 times the base minimum, 72dp at 1x, and
                // engagement numbers always go below their labels.
                TrafficMetrics(traffic, Modifier.fillMaxWidth(), rowMinHeight * 1.5f)
                HorizontalDivider(color = dividerColor)
                EngagementMetrics(engagement, Modifier.fillMaxWidth(), rowMinHeight, false)
            }
        }
    }
}

/**
 * Lays out traffic metrics as rows on a tinted column; minimumHeight includes each row's 10dp
 * vertical padding because heightIn comes before padding.
 */
@Composable
private fun TrafficMetrics(
    metrics: List<CreatorWorkMetric>,
    modifier: Modifier,
    minimumHeight: Dp
) {
    Column(
        modifier
            .background(Color(0xFFFFF8EF))
            .padding(horizontal = 16.dp)
    ) {
        metrics.forEachIndexed { index, metric ->
            if (index > 0) HorizontalDivider(color = Color(0xFFF4DFC3))
            // Replacing the children's semantics gives one spoken description per row, such as the
            // label followed by "—" for a missing count.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = minimumHeight)
                    .padding(vertical = 10.dp)
                    .clearAndSetSemantics { contentDescription = "${metric.label} ${creatorMetricNumber(metric.value)}" },
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    metric.label,
                    color = creatorMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
                Spacer(Modifier.height(3.dp))
                // Starts at 22sp and shrinks to fit the column's inner width.
                ExactMetricNumber(creatorMetricNumber(metric.value), 22f, FontWeight.Bold, TextAlign.Start)
            }
        }
    }
}

/**
 * Draws one row per engagement metric with an icon and tint chosen by label; any label other than
 * the first three gets the comment icon and muted tint. With inlineTrailingMetric the number takes
 * the rest of the label row, end-aligned; otherwise it sits on its own line beneath.
 */
@Composable
private fun EngagementMetrics(
    metrics: List<CreatorWorkMetric>,
    modifier: Modifier,
    minimumHeight: Dp,
    inlineTrailingMetric: Boolean
) {
    Column(modifier.padding(horizontal = 14.dp)) {
        metrics.forEachIndexed { index, metric ->
            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            val icon = when (metric.label) {
                "点金" -> RecommendationSocialIcons.Gold
                "点屎" -> RecommendationSocialIcons.Dirt
                "收藏" -> WorkMetricIcons.Star
                else -> WorkMetricIcons.Comment
            }
            val iconColor = when (metric.label) {
                "点金" -> Color(0xFFBD8500)
                "点屎" -> Color(0xFF896444)
                "收藏" -> Color(0xFFFFC107)
                else -> creatorMuted
            }
            // The spoken description replaces icon, label and number, so each row is read once as
            // label plus number.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = minimumHeight)
                    .padding(vertical = 8.dp)
                    .clearAndSetSemantics { contentDescription = "${metric.label} ${creatorMetricNumber(metric.value)}" },
                verticalArrangement = Arrangement.Center
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = iconColor
                    )
                    Text(
                        metric.label,
                        color = creatorMuted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                    if (inlineTrailingMetric) {
                        // weight(1f) gives the number whatever width remains after icon and label,
                        // and ExactMetricNumber measures against that width.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            ExactMetricNumber(creatorMetricNumber(metric.value), 16f, FontWeight.Medium, TextAlign.End)
                        }
                    }
                }
                if (!inlineTrailingMetric) {
                    Spacer(Modifier.height(4.dp))
                    ExactMetricNumber(creatorMetricNumber(metric.value), 16f, FontWeight.Medium, TextAlign.End)
                }
            }
        }
    }
}

/**
 * Shows value on one line at a size that fits the width it is given, falling back to 8sp when even
 * the smallest candidate overflows; for 22f the candidates run 22, 21.5, ... down to 8.
 */
@Composable
private fun ExactMetricNumber(
    value: String,
    maximumSize: Float,
    weight: FontWeight,
    alignment: TextAlign
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Line height stays at maximumSize+4sp whatever size is picked, so a row keeps a steady height
    // when a long number shrinks.
    val style = MaterialTheme.typography.bodyLarge.copy(
        fontWeight = weight,
        lineHeight = (4 + maximumSize).sp
    )
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maximumSize.toInt() truncates, so a fractional maximum such as 22.5 starts from 22.
        val limit = with(density) { maxWidth.toPx() }
        // Largest half-step size, down to 8sp, at which the value fits the width.
        val size = ((maximumSize.toInt() * 2 downTo 16)
            .map { it / 2f }
            .firstOrNull {
                // Each candidate is a fresh text measurement, so for 22f up to 29 sizes are tried.
                measurer.measure(AnnotatedString(value), style.copy(fontSize = it.sp)).size.width <= limit
            } ?: 8f)
        Text(
            value,
            Modifier.fillMaxWidth(),
            color = creatorInk,
            textAlign = alignment,
            softWrap = false,
            maxLines = 1,
            style = style.copy(fontSize = size.sp)
        )
    }
}
