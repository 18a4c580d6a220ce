/*
 * Provides shared Compose building blocks for the app's listing screens. Extension helpers turn an
 * AppListing's media fields into an ordered list of preview image URLs. AppArtwork draws the first
 * of those URLs as a network image, or a bundled drawable picked by keyword matching on title and
 * category when there is none. The listing rows combine that artwork with AppWorkName, a category
 * pill and metric chips, reading counts from rememberDisplayedWorkMetrics and formatting them
 * through formatListCount. Backdrops, the pulse loader and the shimmer take their motion from
 * infinite transitions or from rememberFrameSecondsState, which only advances while
 * LocalPageDisplayed is true.
 */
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
import androidx.compose.material.icons.rounded.StarBorder
import java.util.Locale
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import com.obrivex.android.resources.discover_art_chatbot
import com.obrivex.android.resources.discover_art_code_check
import com.obrivex.android.resources.discover_art_inspiration_board
import com.obrivex.android.resources.discover_art_learning
import com.obrivex.android.resources.discover_art_pixel_kitchen
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.draw.drawWithCache

/**
 * Returns the head of previewImageUrls, or an empty string when that list is empty. AppArtwork
 * treats that blank URL as "no image" and falls back to bundled artwork.
 */
fun AppListing.previewImageUrl(): String = previewImageUrls().firstOrNull().orEmpty()

/**
 * Builds the de-duplicated preview list in priority order: non-video media URLs, then screenshots,
 * then the cover, then the icon. For example, media [VIDEO v.mp4, IMAGE a.png], screenshots
 * [a.png, b.png], coverUrl c.png and a blank iconUrl give [a.png, b.png, c.png].
 */
fun AppListing.previewImageUrls(): List<String> {
    val screenshotMediaUrls = media
        .filterNot { asset: AppMediaAsset -> asset.type.contains("VIDEO", ignoreCase = true) }
        .map { asset -> asset.url }
    // The concatenation order sets the priority. Blank entries are filtered out before distinct,
    // and distinct keeps the first occurrence of each repeated URL, so a screenshot that
    // duplicates a media image keeps the media position.
    return (screenshotMediaUrls + screenshots + listOf(coverUrl, iconUrl))
        .filter { url -> url.isNotBlank() }
        .distinct()
}

/**
 * The feed variants return exactly what the general preview helpers return.
 */
fun AppListing.mobileFeedPreviewImageUrl(): String = previewImageUrl()

fun AppListing.mobileFeedPreviewImageUrls(): List<String> = previewImageUrls()

@Composable
fun DefaultUserAvatar(
    modifier: Modifier = Modifier,
    contentDescription: String = "默认头像",
) {
    // Crop scaling inside the circular clip fills the whole modifier bounds with the bundled
    // avatar and trims whatever falls outside the circle.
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
    // The soft accent background shows while the remote image is still loading.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius.coerceIn(0.dp, AppCorners.cardRadius)))
            .background(AppPalette.accentSoft),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null, empty or whitespace-only URL takes the bundled path. Any other string goes to
        // Coil's AsyncImage, which loads it asynchronously and crops it to fill the box.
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

/**
 * Maps a listing to a bundled drawable by keyword. Title keywords are tested first, in the written
 * order, and the first match wins. Only when no title keyword hits is the combined category text
 * tested, with the commerce artwork as the final default. For example, the title "Weather Chat"
 * matches "chat" before "weather" and yields the chat artwork.
 */
private fun appArtworkResource(
    title: String,
    categoryName: String,
    categoryCode: String,
): DrawableResource {
    // Matching is by substring, so "Notebook" matches "note" and "Roadmap" matches "map".
    val id = title.lowercase()
    // Name and code are joined with a space so a keyword can match in either part. This
    // lowercase() call uses the default locale.
    val category = "$categoryName $categoryCode".lowercase()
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
    // noRippleClickable on the outer column makes the whole item, divider area included, respond
    // to onClick.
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
            // The first preview URL feeds the artwork, so a listing with no usable image URLs gets
            // keyword-chosen bundled art.
            AppArtwork(
                title = listing.title,
                categoryName = listing.categoryName,
                categoryCode = listing.categoryCode,
                imageUrl = listing.previewImageUrl(),
                modifier = Modifier.size(width = artworkWidth, height = artworkHeight),
                cornerRadius = artworkCornerRadius
            )

            Spacer(modifier = Modifier.width(14.dp))

            // weight(1f) gives the text column all width left after the fixed artwork, spacer and
            // trailing arrow, which keeps the arrow at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The title is limited to one line and weighted inside its row, so a long
                    // title ellipsizes instead of pushing the category pill out of view. A blank
                    // title becomes a fixed placeholder string.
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

                // The text falls back from subtitle to summary and then to a fixed placeholder, so
                // this line is never empty. maxLines lets callers choose how many lines it may
                // take.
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
                    // Views come from rememberDisplayedWorkMetrics, while the comment count is
                    // read directly from the listing.
                    AppListingMetric(WorkMetricIcons.Eye, rememberDisplayedWorkMetrics(listing).views, "浏览量")
                    AppListingMetric(WorkMetricIcons.Comment, listing.commentCount, "评论数")
                }
            }

            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(27.dp),
                tint = Color(0xFF9AA1AE)
            )
        }

        // dividerStartPadding defaults to 158.dp, which is the 20.dp horizontal padding plus the
        // 124.dp artwork plus the 14.dp spacer, so the divider starts under the text column.
        // Changing those sizes without this value shifts the divider.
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
    // With the defaults, dividerIndent is 18 + 56 + 14 = 88.dp, while the text column starts at 18
    // + 56 + 12 = 86.dp. The divider therefore begins just past the start of the text.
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
            // The icon URL is preferred here over the preview list. If it is blank, the first
            // preview URL is used, and if that is empty too, AppArtwork draws bundled art.
            AppArtwork(
                title = listing.title,
                categoryName = listing.categoryName,
                categoryCode = listing.categoryCode,
                imageUrl = listing.iconUrl.takeIf { it.isNotBlank() } ?: listing.previewImageUrl(),
                modifier = Modifier.size(artworkSize),
                cornerRadius = 10.dp
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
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
                // meta joins an optional @author tag and the subtitle-or-summary text with a
                // middle dot, and listOfNotNull drops whichever part is absent. With showAuthor
                // true, a blank author name and summary "Quick notes", the result is the author
                // placeholder tag, then " · Quick notes". With showAuthor false and both texts
                // blank, meta is empty.
                val meta = listOfNotNull(
                    if (showAuthor) "@${listing.authorName.ifBlank { "创作者" }}" else null,
                    listing.subtitle.ifBlank { listing.summary }.takeIf { it.isNotBlank() }
                ).joinToString(" · ")
                // When meta is empty its spacer is skipped as well, so the metrics row sits 6.dp
                // under the title instead of below an empty gap.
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
                    // The metrics object is read once and supplies the views, likes and favorites
                    // chips. The comment count again comes straight from the listing.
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
    // includeFontPadding = false removes Android's extra font padding above and below the glyphs,
    // so the 12.sp label centres against the 14.dp icon in each chip.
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
        // When favoriteChecked is true, the accessibility description switches to the favorited
        // wording instead of the count label.
        WorkDetailStatChip(
            icon = WorkMetricIcons.Star,
            value = formatListCount(favorites),
            contentDescription = if (favoriteChecked) "已收藏" else "收藏数",
            checked = favoriteChecked,
            labelStyle = labelStyle
        )
    }
}

/**
 * Draws a pill-shaped chip with a thin translucent white outline, an icon and a bold count. All
 * content is white, so the chip relies on a dark or image backdrop to stay legible.
 */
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
        // requiredSize pins the icon at 14.dp even if the incoming constraints are tighter or
        // looser.
        Icon(
            icon,
            contentDescription = contentDescription,
            tint = content,
            modifier = Modifier.requiredSize(iconBox)
        )
        Spacer(Modifier.width(4.dp))
        // Explicit arguments are merged over labelStyle, so the style keeps includeFontPadding off
        // while the lineHeight of 12.sp given here matches the font size.
        Text(
            value,
            color = content,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
            style = labelStyle
        )
    }
}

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
        OutlinedButton(onClick = onCancel, enabled = !isSubmitting, modifier = Modifier.weight(1f)) { Text("取消") }
        Button(
            onClick = onSubmit,
            enabled = !isSubmitting && selectedReason.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = AppPalette.danger),
            modifier = Modifier.weight(1f),
        ) {
            Text(if (isSubmitting) "提交中..." else "提交举报")
        }
    }
}

/**
 * Shows a handle-less bottom sheet with the author's name, an identity line, and two equal-width
 * tiles for messaging and reporting.
 */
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
        // navigationBarsPadding keeps the tiles above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 20.dp),
        ) {
            Row {
                Column(Modifier.weight(1f)) {
                    // A blank author name is shown as a fixed placeholder, clipped to one
                    // ellipsized line.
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
                // Each tile calls onDismiss before its own callback, so the sheet is asked to
                // close before the message or report action starts.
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

/**
 * Draws an icon-and-count pair for the full listing row, with the count text produced by
 * formatListCount.
 */
@Composable
internal fun AppListingMetric(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    count: Long,
    contentDescription: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(15.dp),
            tint = Color(0xFF8DA2AD),
        )
        Text(
            text = formatListCount(count),
            color = Color(0xFF7D91A0),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun AppListingCompactMetric(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    count: Long,
    contentDescription: String,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(12.dp),
            tint = Color(0xFF9AA1B1),
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = formatListCount(count),
            color = Color(0xFF9AA1B1),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 11.sp,
            maxLines = 1,
        )
    }
}

private fun getAppListingFavoriteMetricIcon(): androidx.compose.ui.graphics.vector.ImageVector =
    Icons.Rounded.StarBorder

@Composable
internal fun AppListingCategoryPill(
    label: String,
    code: String,
) {
    // Draws the label as a one-line tag on the palette's green color with no elevation.
    Surface(
        shape = AppCorners.tag,
        color = AppPalette.green,
        contentColor = AppPalette.textPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Color.Unspecified makes the Text take the Surface's contentColor, here the primary text
        // color.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            color = Color.Unspecified,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

// Picks an accent color from keywords found in the category code and label.
private fun appListingCategoryColor(code: String, label: String): Color {
    val key = "$code $label".lowercase(Locale.ROOT)
    return when {
        key.contains("dev") || key.contains("开发") -> Color(0xFF00A676)
        key.contains("design") || key.contains("图形") || key.contains("设计") -> Brand.pink
        key.contains("learn") || key.contains("education") || key.contains("学习") -> Color(0xFF0099FF)
        key.contains("eff") || key.contains("productivity") || key.contains("效率") -> Color(0xFF00B8D9)
        else -> AppPalette.textPrimary
    }
}

/**
 * Delegates to formatInteractionCount, so list counts use the same formatting as that function.
 */
fun formatListCount(value: Long): String = formatInteractionCount(value)

@Composable
internal fun PublicAuthorMenuTile(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Builds a fixed-height white card tile with a centred icon above a label. danger switches the
    // Surface's contentColor, which tints both the icon and the text with the danger color.
    Surface(
        modifier = modifier.height(112.dp).noRippleClickable(onClick = onClick),
        shape = AppCorners.card,
        color = Color.White,
        contentColor = if (danger) AppPalette.danger else AppPalette.textPrimary,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                icon,
                null,
                modifier = Modifier.size(30.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

private fun discoverArtworkResource(
    title: String,
    categoryName: String,
    categoryCode: String,
): DrawableResource {
    val source = "$title $categoryName $categoryCode".lowercase()
    return when {
        "game" in source || "games" in source || "pixel" in source || "像素" in source || "厨房" in source ->
            Res.drawable.discover_art_pixel_kitchen

        "dev" in source || "code" in source || "开发" in source || "代码" in source ->
            Res.drawable.discover_art_code_check

        "learn" in source || "education" in source || "study" in source || "学习" in source || "教育" in source ->
            Res.drawable.discover_art_learning

        "design" in source || "board" in source || "art" in source || "灵感" in source || "设计" in source || "画板" in source ->
            Res.drawable.discover_art_inspiration_board

        else -> Res.drawable.discover_art_chatbot
    }
}

/**
 * Slowly-shifting soft brand blobs backdrop. `emphasized` switches to a dark
 * base colour and stronger blobs.
 */
@Composable
fun AnimatedBrandBackground(modifier: Modifier = Modifier, emphasized: Boolean = false) {
    val transition = rememberInfiniteTransition(label = "bg")
    // t runs from 0 to 1 over 9 seconds and then back, because RepeatMode.Reverse plays the tween
    // in both directions. That gives an 18-second round trip with no jump at the turnaround.
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse),
        label = "t",
    )
    Canvas(modifier = modifier.fillMaxSize().background(if (emphasized) Color(0xFF071018) else AppPalette.canvas)) {
        val w = size.width
        val h = size.height
        // Each blob is a circle filled by a radial gradient that fades to transparent at its edge,
        // so the blobs blend softly into the base colour.
        fun blob(x: Float, y: Float, r: Float, color: Color) = drawCircle(
            brush = Brush.radialGradient(listOf(color.copy(alpha = 0.55f), Color.Transparent), center = Offset(x, y), radius = r),
            radius = r,
            center = Offset(x, y),
        )
        // Positions and radii scale with the canvas. At t = 0 the orange blob is centred at 20% of
        // the width and 15% of the height, and at t = 1 at 35% and 20%.
        blob(w * (0.2f + 0.15f * t), h * (0.15f + 0.05f * t), w * 0.6f, Brand.orange.copy(alpha = if (emphasized) 0.30f else 0.10f))
        blob(w * (0.85f - 0.1f * t), h * (0.3f + 0.1f * t), w * 0.55f, Brand.yellow.copy(alpha = if (emphasized) 0.22f else 0.08f))
    }
}

/**
 * Paints a dark animated sky with four drifting radial glows driven by three independently timed
 * values, a fixed field of twinkling stars in the upper part, and a darkening fade toward the
 * bottom.
 */
@Composable
fun AuroraBackground(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "aurora")
    // With reversal, the full cycles are 22, 14 and 10 seconds. Their least common multiple is 770
    // seconds, so the combined glow motion only repeats after about thirteen minutes.
    val t1 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(11_000, easing = LinearEasing), RepeatMode.Reverse), label = "t1")
    val t2 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(7_000, easing = LinearEasing), RepeatMode.Reverse), label = "t2")
    val t3 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(5_000, easing = LinearEasing), RepeatMode.Reverse), label = "t3")
    // Fixed seed so the star layout is identical on every composition.
    val stars = remember {
        val random = Random(42)
        // Each star stores an x fraction in 0..1, a y fraction in 0..0.6 that keeps it in the
        // upper 60% of the canvas, and a phase in 0..1 that offsets its twinkle.
        List(46) { Triple(random.nextFloat(), random.nextFloat() * 0.6f, random.nextFloat()) }
    }
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF070A14))
    ) {
        val w = size.width
        val h = size.height
        fun glow(x: Float, y: Float, radius: Float, color: Color, alpha: Float) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = alpha), Color.Transparent),
                    center = Offset(x, y),
                    radius = radius
                ),
                radius = radius,
                center = Offset(x, y)
            )
        }
        glow(w * (0.25f + 0.2f * t1), h * (0.22f + 0.06f * t2), w * 0.75f, Brand.orange, 0.42f)
        glow(w * (0.8f - 0.18f * t2), h * (0.30f + 0.08f * t1), w * 0.70f, Brand.cyan, 0.30f)
        // This glow rises as t3 grows, its centre moving from 12% to 8% of the height.
        glow(w * (0.5f + 0.15f * t3), h * (0.12f - 0.04f * t3), w * 0.60f, Brand.yellow, 0.30f)
        glow(w * (0.15f + 0.1f * t2), h * (0.5f + 0.05f * t1), w * 0.50f, Brand.pink, 0.18f)
        stars.forEach { (sx, sy, ph) ->
            val tw = 0.25f + 0.55f * abs(sin((t1 + ph) * 3.14159f))
            drawCircle(Color.White.copy(alpha = tw * 0.8f), 1.6f, Offset(sx * w, sy * h))
        }
        // Drawn last, this gradient is transparent down to 45% of the height and then darkens to
        // 92% opacity at the bottom, covering the lower parts of the glows and stars.
        drawRect(
            brush = Brush.verticalGradient(
                0.45f to Color.Transparent,
                1.0f to Color(0xFF05070F).copy(alpha = 0.92f)
            )
        )
    }
}

// Seconds elapsed while the page is displayed, pushed at most about every 33 ms.
@Composable
fun rememberFrameSecondsState(): State<Float> {
    // remember keeps the accumulated seconds across recompositions and display toggles, so time
    // can resume instead of resetting to zero.
    val seconds = remember { mutableFloatStateOf(0f) }
    val pageDisplayed = LocalPageDisplayed.current
    // Keyed on pageDisplayed, the effect's loop is cancelled when the page is hidden, which
    // freezes the value. A new loop starts when the page is shown again.
    LaunchedEffect(pageDisplayed) {
        if (!pageDisplayed) return@LaunchedEffect
        // base captures the frozen value, and elapsed time is measured from the first frame after
        // the restart, so hidden periods add nothing. For example, hiding at 4.2 s and showing
        // again a minute later resumes from 4.2 s.
        val base = seconds.floatValue
        val startNanos = withFrameNanos { it }
        var lastPush = 0L
        while (true) {
            withFrameNanos {
                // lastPush starts at 0, so in practice the first frame pushes at once. Later
                // frames push only once 33 ms have passed, about 30 updates per second. At 60 fps,
                // that is every second frame.
                if (it - lastPush >= 33_000_000L) {
                    lastPush = it
                    seconds.floatValue = base + ((it - startNanos) / 1_000_000_000f)
                }
            }
        }
    }
    // Returning the State lets callers read .value inside graphicsLayer or draw lambdas, which
    // confines updates to the drawing phase instead of recomposition.
    return seconds
}

private fun DrawScope.auroraRibbon(
    t: Float,
    baseY: Float,
    amp: Float,
    thickness: Float,
    speed: Float,
    freq: Float,
    phase: Float,
    color: Color,
    alpha: Float
) {
    val w = size.width
    val steps = 26
    val topLine = Path()
    fun yTop(x: Float): Float {
        return baseY + amp * sin(x / w * freq * 6.283f + t * speed + phase)
    }
    for (i in 0..steps) {
        val x = i * w / steps.toFloat()
        val y = yTop(x)
        if (i == 0) topLine.moveTo(x, y) else topLine.lineTo(x, y)
    }
    for (i in steps downTo 0) {
        val x = i * w / steps.toFloat()
        topLine.lineTo(x, yTop(x) + thickness)
    }
    topLine.close()
    drawPath(
        path = topLine,
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, color.copy(alpha = alpha), Color.Transparent),
            startY = baseY - amp,
            endY = baseY + thickness + amp
        )
    )
}

@Composable
fun LightStarfield(modifier: Modifier = Modifier) = StarfieldCanvas(modifier)

@Composable
private fun StarfieldCanvas(
    modifier: Modifier
) {
    val palette = AppPalette
    Box(modifier = modifier
        .fillMaxSize()
        .background(palette.canvas)
    )
}

// Staggers the appearance by 60 ms per index, then fades and slides the content in.
@Composable fun AppearAnim(index: Int = 0, content: @Composable () -> Unit) {
    val visible = remember { mutableStateOf(false) }
    // Keyed on Unit, the delay runs once each time this enters composition, so index 5 waits 300
    // ms before appearing.
    LaunchedEffect(Unit) { delay(60L * index); visible.value = true }
    // The fade takes 360 ms and the slide takes 420 ms. The slide starts one fifth of the
    // content's height below its final position.
    AnimatedVisibility(
        visible = visible.value,
        enter = fadeIn(animationSpec = tween(360)) + slideInVertically(animationSpec = tween(420), initialOffsetY = { it / 5 })
    ) { content() }
}

/**
 * Draws a card surface whose fill, border and shadow follow isAppDarkTheme. Dark mode uses a
 * translucent theme surface, a faint white outline and no shadow. Light mode uses the brand card
 * colour, a divider outline and a 1.dp shadow. The corner radius is clamped the same way as in
 * AppArtwork.
 */
@Composable fun PremiumCard(modifier: Modifier = Modifier, radius: Dp = AppCorners.cardRadius, content: @Composable ColumnScope.() -> Unit) {
    val dark = isAppDarkTheme()
    val shape = RoundedCornerShape(radius.coerceIn(0.dp, AppCorners.cardRadius))
    val fill = if (dark) MaterialTheme.colorScheme.surface.copy(alpha = 0.88f) else Brand.cardLight
    val stroke = if (dark) Color.White.copy(alpha = 0.12f) else AppPalette.divider.copy(alpha = 0.72f)
    Surface(
        modifier = modifier,
        shape = shape,
        color = fill,
        tonalElevation = 0.dp,
        shadowElevation = if (dark) 0.dp else 1.dp,
        border = BorderStroke(1.dp, stroke)
    ) { Column(content = content) }
}

private fun Color.luminanceHigh(): Boolean = (red * 0.299 + green * 0.587 + blue * 0.114) > 0.5

/**
 * widthIn comes before fillMaxWidth, so the element fills the available width but never exceeds
 * maxWidth. On a 411.dp wide screen with the default, it becomes 360.dp wide.
 */
fun Modifier.boundedActionWidth(maxWidth: Dp = 360.dp): Modifier =
    this
        .widthIn(max = maxWidth)
        .fillMaxWidth()

/**
 * Sets the loader arc's rotation speed in degrees per elapsed second. At 200, one full turn takes
 * 1.8 seconds.
 */
private const val BrandPulseTurns = 200f

private const val BrandPulseSize = 72

/**
 * Draws a solid accent button that eases to 96% scale while pressed. Clicks are ignored while
 * disabled or loading, and content, when given, replaces the default white text label.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    content: (@Composable () -> Unit)? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // animateFloatAsState smooths the scale between 1 and 0.96 whenever the pressed state from the
    // shared interaction source flips.
    val press by animateFloatAsState(targetValue = if (pressed) 0.96f else 1f, label = "press")
    Surface(
        onClick = { if (enabled && !loading) onClick() },
        enabled = enabled && !loading,
        shape = AppCorners.card,
        color = if (enabled) AppPalette.accent else Color(0xFFE5E7EB),
        modifier = modifier.scale(press).height(44.dp),
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // loading takes precedence over content, and content over the text label.
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                content != null -> content()
                else -> Text(text = text, color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun GradientText(text: String, fontSize: Int = 20, modifier: Modifier = Modifier) {

    // Fills the glyphs with Brand.brush() through the TextStyle brush. The explicit size and bold
    // weight are merged over that style, and the Int size is converted to sp.
    Text(
        text = text,
        modifier = modifier,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        style = TextStyle(
            brush = Brand.brush(),
        ),
    )
}

/**
 * Draws a loader made of a rotating arc and a centred label inside a breathing 72.dp box. Both
 * motions read elapsed seconds from rememberFrameSecondsState, so they pause while the page is
 * hidden.
 */
@Composable
fun BrandPulseLoader() {
    val state = rememberFrameSecondsState()
    Box(
        modifier = Modifier
            .size(BrandPulseSize.dp)
            // Gentle breathing scale between 0.92 and 1.02
            .graphicsLayer {
                // The sine argument grows 3.2 radians per second, so one breath lasts about 2π /
                // 3.2 ≈ 1.96 s. scaleY copies scaleX to keep the scaling uniform.
                state.value.also { scaleX = 0.92f + 0.1f * (0.5f + 0.5f * sin(it * 3.2f)); scaleY = scaleX }
            },
        contentAlignment = Alignment.Center,
    ) {

        val orangeColor = Brand.orange
        val arc = Brand.orange
        Canvas(modifier = Modifier.fillMaxSize()) {
            // startAngle advances 200 degrees per second and wraps into 0..360. At 2.5 s, 500 mod
            // 360 gives 140 degrees. The 280-degree sweep leaves an 80-degree gap that makes the
            // rotation visible.
            drawArc(
                brush = Brush.sweepGradient(listOf(arc, orangeColor)),
                startAngle = (state.value * BrandPulseTurns) % 360f,
                sweepAngle = 280f,
                useCenter = false,
                style = Stroke(width = 7f, cap = StrokeCap.Round),
            )
        }

        Text(
            text = "Wo",
            color = AppPalette.textPrimary,
            fontWeight = FontWeight.Bold,
            fontSize = 19.sp,
        )
    }
}

/**
 * Draws a placeholder box with a highlight band sweeping left to right every 1.2 seconds,
 * restarting at the left edge each cycle.
 */
@Composable
fun ShimmerBox(modifier: Modifier = Modifier, cornerRadius: Dp = AppCorners.cardRadius) {
    val displayed = LocalPageDisplayed.current
    // The shimmer only animates while the page is shown; otherwise it stays at its start position.
    val x = if (displayed) {
        // Switching displayed swaps between two different remembered states, so the sweep starts
        // again from 0 each time the page is shown.
        val t = rememberInfiniteTransition("shimmer")
        t.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "x")
    } else {
        remember { mutableStateOf(0f) }
    }
    val base = MaterialTheme.colorScheme.surfaceVariant
    // drawWithCache rebuilds the brush whenever x.value, read inside it, changes. The animation
    // therefore only invalidates drawing.
    Box(modifier = modifier.clip(RoundedCornerShape(cornerRadius.coerceIn(0.dp, AppCorners.cardRadius))).drawWithCache {
        val w = size.width
        // The bright band spans 30% of the width and ends at x·w. For x = 0.5 on a 200 px box, it
        // runs from 40 to 100 px. Outside the band, the default clamp mode extends the half-alpha
        // edge colour.
        val brush = Brush.linearGradient(
            colors = listOf(base.copy(alpha = 0.5f), base.copy(alpha = 0.9f), base.copy(alpha = 0.5f)),
            start = Offset(x.value * w - 0.3f * w, 0f),
            end = Offset(x.value * w, 0f)
        )
        onDrawBehind { drawRect(brush = brush) }
    })
}

@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    // Draws a section title with a 4 by 16 dp vertical gradient bar in front. It is padded on the
    // start, top and bottom only.
    Row(
        modifier = modifier.padding(start = 18.dp, top = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(4.dp, 16.dp).clip(RoundedCornerShape(2.dp))
                .background(Brush.verticalGradient(Brand.gradient))
        )
        Spacer(Modifier.width(8.dp))
        Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}
