package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing

/**
 * One listing row with artwork, title, category pill, subtitle, view and
 * comment metrics, and a divider.
 */
@Composable
fun AppListingListItem(
    listing: AppListing,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 20.dp,
    verticalPadding: Dp = 12.dp,
    artworkWidth: Dp = 124.dp,
    artworkHeight: Dp = 78.dp,
    artworkCornerRadius: Dp = 10.dp,
    titleFontSize: TextUnit = 18.sp,
    titleLineHeight: TextUnit = 21.sp,
    maxLines: Int = 2,
    dividerStartPadding: Dp = 158.dp
) {
    // The click target is the whole column, so taps on the divider and padding also fire onClick.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .noRippleClickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            AppArtwork(
                title = listing.title,
                categoryName = listing.categoryName,
                categoryCode = listing.categoryCode,
                imageUrl = listing.previewImageUrl(),
                modifier = Modifier.size(width = artworkWidth, height = artworkHeight),
                cornerRadius = artworkCornerRadius
            )

            // This 14 dp is part of the dividerStartPadding sum.
            Spacer(modifier = Modifier.width(14.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // weight(1f) lets the title shrink and ellipsize while the pill beside it
                    // keeps its full width.
                    AppWorkName(
                        text = listing.title.ifBlank { "未命名作品" },
                        fontSize = titleFontSize,
                        fontWeight = FontWeight.Black,
                        lineHeight = titleLineHeight,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        officialPick = listing.officialPick,
                        badgeCategory = listing.badgeCategory,
                        workId = listing.id,
                        modifier = Modifier.weight(1f)
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    AppListingCategoryPill(
                        label = listing.categoryName.ifBlank { "作品" },
                        categoryCode = listing.categoryCode
                    )
                }

                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = listing.subtitle.ifBlank { listing.summary }.ifBlank { "在线体验作品" },
                    color = AppPalette.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(modifier = Modifier.height(7.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The view count is taken from rememberDisplayedWorkMetrics, while the comment
                    // count is read straight from the listing.
                    AppListingMetric(WorkMetricIcons.Eye, rememberDisplayedWorkMetrics(listing).views, "浏览量")
                    AppListingMetric(WorkMetricIcons.Comment, listing.commentCount, "评论数")
                }
            }

            // The chevron is decorative, so its null description keeps screen readers from
            // announcing it.
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(27.dp),
                tint = Color(0xFF9AA1AE)
            )
        }

        // The 158 dp default lines the divider up with the text column: 20 dp horizontal padding +
        // 124 dp artwork + 14 dp spacer. Changing any of those defaults leaves the divider
        // misaligned unless this value changes too.
        HorizontalDivider(
            modifier = Modifier.padding(start = dividerStartPadding, end = horizontalPadding),
            color = Color(0xFFE8EAF1)
        )
    }
}
