package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset
import com.obrivex.android.platform.ContentReportReason
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.app_artwork_calendar
import com.obrivex.android.resources.app_artwork_charts
import com.obrivex.android.resources.app_artwork_chat
import com.obrivex.android.resources.app_artwork_commerce
import com.obrivex.android.resources.app_artwork_fitness
import com.obrivex.android.resources.app_artwork_lifestyle
import com.obrivex.android.resources.app_artwork_media
import com.obrivex.android.resources.app_artwork_notes
import com.obrivex.android.resources.app_artwork_smart_home
import com.obrivex.android.resources.app_artwork_system_ui
import com.obrivex.android.resources.app_artwork_weather
import com.obrivex.android.resources.app_artwork_writing
import com.obrivex.android.resources.default_user_avatar
import kotlin.ranges.coerceIn
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Returns an empty string when the listing has no non-blank image URL.
 */
fun AppListing.previewImageUrl(): String = previewImageUrls().firstOrNull().orEmpty()

fun AppListing.previewImageUrls(): List<String> {
    val screenshotMediaUrls = media
        .filterNot { asset: AppMediaAsset -> asset.type.contains("VIDEO", ignoreCase = true) }
        .map { asset -> asset.url }
    // Priority order is non-video media, then screenshots, then cover, then icon. Blank URLs are
    // dropped, and distinct() keeps the first occurrence, so a URL that repeats later does not
    // move down the list.
    return (screenshotMediaUrls + screenshots + listOf(coverUrl, iconUrl))
        .filter { url -> url.isNotBlank() }
        .distinct()
}

fun AppListing.mobileFeedPreviewImageUrl(): String = previewImageUrl()

fun AppListing.mobileFeedPreviewImageUrls(): List<String> = previewImageUrls()

@Composable
fun DefaultUserAvatar(
    modifier: Modifier = Modifier,
    contentDescription: String = "默认头像",
) {
    Image(
        painter = painterResource(Res.drawable.default_user_avatar),
        contentDescription = contentDescription,
        modifier = modifier.clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun AppArtwork(
    title: String?,
    categoryName: String?,
    categoryCode: String?,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = AppCorners.cardRadius,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius.coerceIn(0.dp, AppCorners.cardRadius)))
            .background(AppPalette.accentSoft),
        contentAlignment = Alignment.TopStart,
    ) {
        // A whitespace-only cover counts as missing and uses the bundled artwork.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No cover: fall back to a bundled artwork picked from the title and category.
            Image(
                painter = painterResource(appArtworkResource(title.orEmpty(), categoryName.orEmpty(), categoryCode.orEmpty())),
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

private fun appArtworkResource(
    title: String,
    categoryName: String,
    categoryCode: String,
): DrawableResource {
    val id = title.lowercase()
    // Name and code are joined with a space, so a keyword in either one matches.
    val category = "$categoryName $categoryCode".lowercase()
    // First match wins, so title keywords outrank category keywords. For example, a title
    // containing "weather" picks the weather art whatever the category. Matching is by substring,
    // so "note" also matches "notes" or "notebook". A title and category with no keyword,
    // including empty ones, fall through to the commerce art.
    return when {
        "chat" in id || "message" in id -> Res.drawable.app_artwork_chat
        "calendar" in id -> Res.drawable.app_artwork_calendar
        "note" in id -> Res.drawable.app_artwork_notes
        "weather" in id -> Res.drawable.app_artwork_weather
        "fitness" in id -> Res.drawable.app_artwork_fitness
        "commerce" in id -> Res.drawable.app_artwork_commerce
        "chart" in id || "investment" in id -> Res.drawable.app_artwork_charts
        "translate" in id || "translator" in id -> Res.drawable.app_artwork_writing
        "map" in id || "navigation" in id -> Res.drawable.app_artwork_media
        "search" in id || "discovery" in id -> Res.drawable.app_artwork_smart_home
        "主动智能" in category || "proactive" in category -> Res.drawable.app_artwork_lifestyle
        "系统增强" in category || "system" in category -> Res.drawable.app_artwork_system_ui
        "媒体" in category || "media" in category -> Res.drawable.app_artwork_media
        "天气" in category || "weather" in category -> Res.drawable.app_artwork_weather
        "知识" in category || "research" in category -> Res.drawable.app_artwork_smart_home
        "出行" in category || "travel" in category -> Res.drawable.app_artwork_lifestyle
        else -> Res.drawable.app_artwork_commerce
    }
}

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
                        tmdb = listing.officialPick,
                        mediaType = listing.badgeCategory,
                        workType = listing.id,
                        modifier = Modifier.weight(1f)
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    AppListingCategoryPill(
                        label = listing.categoryName.ifBlank { "作品" },
                        code = listing.categoryCode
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
                        text = listing.title.ifBlank { "未命名作品" },
                        modifier = Modifier.weight(1f),
                        tmdb = listing.officialPick,
                        mediaType = listing.badgeCategory,
                        workType = listing.id,
                        color = AppPalette.textPrimary,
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
                        color = AppPalette.textSecondary,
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
                    AppListingCompactMetric(WorkMetricIcons.Eye, metrics.views, "浏览量")
                    AppListingCompactMetric(WorkMetricIcons.Gold, metrics.likes, "点金数")
                    AppListingCompactMetric(WorkMetricIcons.Star, metrics.favorites, "收藏数")
                    AppListingCompactMetric(WorkMetricIcons.Comment, listing.commentCount, "评论数")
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
            icon = WorkMetricIcons.Eye,
            value = formatListCount(views),
            contentDescription = "浏览量",
            labelStyle = labelStyle
        )
        WorkDetailStatChip(
            icon = WorkMetricIcons.Star,
            value = formatListCount(favorites),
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

/**
 * Emits several siblings with no container of its own, so the caller must place it inside a
 * vertical layout such as a Column.
 */
@Composable
private fun PublicReportSheetContent(
    selectedReason: String,
    detail: String,
    isSubmitting: Boolean,
    onSelect: (String) -> Unit,
    onDetailChange: (String) -> Unit,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    Text("选择举报原因", color = AppPalette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(12.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Exactly one reason is highlighted, matched by value; a blank selectedReason highlights
        // none and keeps submit disabled.
        ContentReportReason.entries.forEach { reason ->
            val selected = selectedReason == reason.code
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = if (selected) AppPalette.accentSoft else AppPalette.surface,
                border = BorderStroke(1.dp, if (selected) AppPalette.accent else AppPalette.divider),
                onClick = { onSelect(reason.code) },
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted text column takes the remaining width, so the check icon stays
                    // at the trailing edge.
                    Column(Modifier.weight(1f)) {
                        Text(reason.displayName, color = AppPalette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    if (selected) {
                        Icon(Icons.Default.Done, contentDescription = "已选", tint = AppPalette.accent, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // Starts at three lines and grows to five; longer text scrolls inside the field.
    OutlinedTextField(
        value = detail,
        onValueChange = onDetailChange,
        label = { Text("补充说明") },
        minLines = 3,
        maxLines = 5,
        shape = RoundedCornerShape(20.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = AppPalette.accent,
            unfocusedBorderColor = AppPalette.divider,
            focusedContainerColor = AppPalette.surface,
            unfocusedContainerColor = AppPalette.surface,
            focusedTextColor = AppPalette.textPrimary,
            unfocusedTextColor = AppPalette.textPrimary,
            cursorColor = AppPalette.accent,
            focusedLabelColor = AppPalette.accent,
            unfocusedLabelColor = AppPalette.textSecondary,
        ),
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("可补充证据或不当行为描述") },
    )
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        // Cancel is disabled during submission, so the sheet cannot be abandoned halfway through a
        // request.
        OutlinedButton(onClick = onCancel, enabled = !isSubmitting, modifier = Modifier.weight(1f)) { Text("取消") }
        // Submitting needs a chosen reason and no request in flight; the detail text is optional,
        // so an empty detail still allows submission.
        Button(
            onClick = onSubmit,
            enabled = !isSubmitting && selectedReason.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = AppPalette.danger),
            modifier = Modifier.weight(1f),
        ) {
            // The label switches while submitting so the disabled button still shows progress.
            Text(if (isSubmitting) "提交中..." else "提交举报")
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicAuthorMoreSheet(
    authorName: String,
    identityLine: String,
    onDismiss: () -> Unit,
    onMessage: () -> Unit,
    onReport: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
        containerColor = Color(0xF2FFFFFF),
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 20.dp),
        ) {
            Row {
                Column(Modifier.weight(1f)) {
                    Text(
                        authorName.ifBlank { "创作者" },
                        color = AppPalette.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 26.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        identityLine,
                        color = AppPalette.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Surface(shape = CircleShape, color = AppPalette.accentSoft.copy(alpha = 0.9f)) {
                    IconButton(onClick = onDismiss) {}
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The sheet's dismiss runs before the follow-up action, so the caller can hide
                // this sheet before opening the message or report step.
                PublicAuthorMenuTile(
                    icon = Icons.Default.ChatBubbleOutline,
                    label = "发私信",
                    modifier = Modifier.weight(1f),
                    onClick = {
                        onDismiss()
                        onMessage()
                    },
                )
                PublicAuthorMenuTile(
                    icon = Icons.Default.ErrorOutline,
                    label = "举报",
                    modifier = Modifier.weight(1f),
                    danger = true,
                    onClick = {
                        onDismiss()
                        onReport()
                    },
                )
            }
        }
    }
}
