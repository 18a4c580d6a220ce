package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppListing

/**
 * Prefers an entry flagged as preview that has a non-blank URL, then any entry with a non-blank
 * URL. Returns null when previewImages is null, empty, or has only blank URLs.
 */
fun AppListing.previewImageUrl(): String? {
    val preview = previewImages.orEmpty()
    return preview.firstOrNull { it.preview && !it.imageUrl.isNullOrBlank() }?.imageUrl
        ?: preview.firstOrNull { !it.imageUrl.isNullOrBlank() }?.imageUrl
}

/** 占位封面：蓝紫渐变 + 白色圆角卡 + AUTO + REVIEW */
@Composable
fun AppArtwork(
    title: String?,
    categoryName: String?,
    categoryCode: String?,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 10.dp
) {
    // The same shape is used for clip and border, so the border follows the rounded corners.
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                Brush.linearGradient(listOf(Color(0xFF55D9D5), Color(0xFF6B7BE8), Color(0xFF8A8FF4)))
            )
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape),
        contentAlignment = Alignment.Center
    ) {
        // The inner card takes 88% of each side, which is about 49.3dp inside a 56dp artwork.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .fillMaxHeight(0.88f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("AUTO", color = AppPrimary, fontWeight = FontWeight.Black, fontSize = 15.sp, maxLines = 1)
                Text("REVIEW", color = AppPrimary, fontWeight = FontWeight.Black, fontSize = 15.sp, maxLines = 1)
            }
        }
    }
}

/** 紧凑的作品信息行：封面、标题、分类、摘要与指标。 */
@Composable
fun AppListingBasicInfoRow(
    listing: AppListing,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showAuthor: Boolean = false,
    horizontalPadding: Dp = 18.dp,
    verticalPadding: Dp = 11.dp,
    artworkSize: Dp = 56.dp,
    dividerIndent: Dp = horizontalPadding + artworkSize + 14.dp
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .noRippleClickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppArtwork(
                title = listing.title,
                categoryName = listing.categoryName,
                categoryCode = listing.categoryCode,
                imageUrl = listing.iconUrl.takeIf { it.isNotBlank() } ?: listing.previewImageUrl(),
                modifier = Modifier.size(artworkSize),
                cornerRadius = 10.dp
            )
            Spacer(Modifier.width(12.dp))
            // The weight gives this column the width left after the artwork and chevron, so the
            // chevron is never pushed out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets the title ellipsize while the category pill keeps its full
                    // width.
                    AppWorkName(
                        title = listing.title.ifBlank { "未命名作品" },
                        modifier = Modifier.weight(1f),
                        officialPick = listing.officialPick,
                        badgeCategory = listing.badgeCategory,
                        badgeValue = listing.id,
                        color = AppPalette.TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 19.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(7.dp))
                    AppListingCategoryPill(listing.categoryName.ifBlank { "作品" }, listing.categoryCode)
                }
                // The author appears only when showAuthor is set, and a blank name becomes a
                // placeholder. A blank subtitle falls back to summary, and the entry is dropped if
                // both are blank. Example: "@创作者 · summary". If no entries remain, the string is
                // empty.
                val meta = listOfNotNull(
                    if (showAuthor) "@${listing.authorName.ifBlank { "创作者" }}" else null,
                    listing.subtitle.ifBlank { listing.summary }.takeIf { it.isNotBlank() }
                ).joinToString(" · ")
                // When meta is empty, its spacer is skipped too, so the metrics row moves up.
                if (meta.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        meta,
                        color = AppPalette.TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Views, likes and favorites come from the displayed metrics, but the comment
                    // count is read straight from the listing.
                    val metrics = rememberDisplayedWorkMetrics(listing)
                    AppListingCompactMetric(WorkMetricIcons.eye, metrics.views, "浏览量")
                    AppListingCompactMetric(WorkMetricIcons.gold, metrics.likes, "点金数")
                    AppListingCompactMetric(WorkMetricIcons.star, metrics.favorites, "收藏数")
                    AppListingCompactMetric(WorkMetricIcons.comment, listing.commentCount, "评论数")
                }
            }
            Spacer(Modifier.width(8.dp))
            Icon(
                Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF9AA1AE)
            )
        }
        // The default indent is horizontalPadding + artworkSize + 14dp, which is 18 + 56 + 14 =
        // 88dp. The text column starts at 18 + 56 + 12 = 86dp, so the line begins just past the
        // artwork. The end inset matches the row padding.
        HorizontalDivider(
            modifier = Modifier.padding(start = dividerIndent, end = horizontalPadding),
            color = Color(0xFFE8EAF1)
        )
    }
}

@Composable
private fun AppListingCompactMetric(icon: ImageVector, value: Long, contentDescription: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = contentDescription,
            tint = AppTextTertiary,
            modifier = Modifier.size(12.dp)
        )
        Spacer(Modifier.width(3.dp))
        Text(value.compactWorkMetric(), color = AppTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** 紧凑指标：Eye / Star 白描边统计。 */
@Composable
fun AppWorkStatsRow(
    views: Long,
    favorites: Long,
    modifier: Modifier = Modifier,
    favoriteChecked: Boolean = false
) {
    // Turning off font padding keeps the label's height tight, so it lines up vertically with the
    // icon.
    val labelStyle = TextStyle(
        lineHeight = 12.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        WorkDetailStatChip(
            icon = WorkMetricIcons.eye,
            value = views.compactWorkMetric(),
            contentDescription = "浏览量",
            labelStyle = labelStyle
        )
        WorkDetailStatChip(
            icon = WorkMetricIcons.star,
            value = favorites.compactWorkMetric(),
            contentDescription = if (favoriteChecked) "已收藏" else "收藏数",
            checked = favoriteChecked,
            labelStyle = labelStyle
        )
    }
}

@Composable
private fun WorkDetailStatChip(
    icon: ImageVector,
    value: String,
    contentDescription: String,
    checked: Boolean = false,
    labelStyle: TextStyle = TextStyle.Default
) {
    val border = Color.White.copy(alpha = 0.34f)
    val content = Color.White.copy(alpha = 0.92f)
    val iconBox = 14.dp
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .border(0.8.dp, border, CircleShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            tint = content,
            modifier = Modifier.requiredSize(iconBox)
        )
        Spacer(Modifier.width(4.dp))
        // Explicit arguments are merged over labelStyle, so the style keeps includeFontPadding off
        // while the lineHeight of 1.sp given here takes precedence over its 12.sp.
        Text(
            value,
            color = content,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 1.sp,
            style = labelStyle
        )
    }
}
