package com.obrivex.android.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.Image
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.platform.workAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Pieces of the work detail page (HomeStoreAppDetailContent) that no other file holds, written
 * from its calls.
 */

internal object AppSymbols {
    val moreVert = Icons.Filled.MoreVert
    val favoriteFilled = Icons.Filled.Favorite
    val favoriteOutline = Icons.Outlined.FavoriteBorder
    val lock = Icons.Filled.Lock
    val download = Icons.Filled.Download
    val play = Icons.Filled.PlayArrow
    val dateRange = Icons.Filled.DateRange
    val person = Icons.Filled.Person
}

internal object AppColors {
    val Gold = Color(0xFFFFA000)
}

/** The work's square cover: its cover image, else its icon. */
internal val AppListing.coverImage: String get() = coverUrl.ifBlank { iconUrl }

/** What the run row says when the work can neither be run online nor downloaded directly. */
internal val AppListing.availabilityLabel: String
    get() = workAvailability().notice(androidDevice = true)?.title ?: "暂未开放"

/** Online play is what the run row offers unless the work's APK is offered instead. */
internal fun isOnlineReady(canPlayOnline: Boolean, apkDownloadAvailable: Boolean): Boolean =
    canPlayOnline && !apkDownloadAvailable

internal enum class AppMediaCategory { IMAGE, VIDEO }

/** The listing's media assets carry no id of their own; callers fall back to the url. */
internal val AppMediaAsset.id: String get() = ""

internal val AppMediaAsset.category: AppMediaCategory
    get() = if (type.endsWith("VIDEO", ignoreCase = true)) AppMediaCategory.VIDEO else AppMediaCategory.IMAGE

internal fun loadingImageRequest(context: Context, url: String, build: ImageRequest.Builder.() -> Unit): ImageRequest =
    ImageRequest.Builder(context).data(url).apply(build).build()

internal enum class DecodedImageKind { PICTURE }

/** A decoded image's size and the size it is shown at within the width and height limits. */
internal class SingleAspectSize(val sourceWidth: Int, val sourceHeight: Int, val width: Int, val height: Int)

internal fun resolveSingleAspectSize(image: Image, availableWidth: Int, maxHeight: Int, imageKind: DecodedImageKind): SingleAspectSize? {
    if (image.width <= 0 || image.height <= 0 || availableWidth <= 0) return null
    val height = (availableWidth.toLong() * image.height / image.width).toInt()
    return if (height <= maxHeight) {
        SingleAspectSize(image.width, image.height, availableWidth, height)
    } else {
        SingleAspectSize(image.width, image.height, (maxHeight.toLong() * image.width / image.height).toInt(), maxHeight)
    }
}

internal fun singleAspectRatio(sourceWidth: Int, sourceHeight: Int, size: SingleAspectSize): Float =
    if (size.height > 0) size.width.toFloat() / size.height else sourceWidth.toFloat() / sourceHeight

internal fun launchMediaRatioUpdate(scope: CoroutineScope, ratios: SnapshotStateMap<String, Float>, key: String, ratio: Float) {
    scope.launch { if (ratios[key] != ratio) ratios[key] = ratio }
}

@Composable
internal fun WideHorizontalPager(
    state: PagerState,
    modifier: Modifier = Modifier,
    reverseDragDirection: Boolean = false,
    pageContent: @Composable PagerScope.(page: Int) -> Unit,
) {
    HorizontalPager(state = state, modifier = modifier, reverseLayout = reverseDragDirection, pageContent = pageContent)
}

/** One dot per page under a pager, the current page's filled. */
@Composable
internal fun RecordCarouselIndicator(pagerState: PagerState) {
    if (pagerState.pageCount <= 1) return
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        repeat(pagerState.pageCount) { page ->
            Box(
                Modifier.size(6.dp).clip(CircleShape).background(
                    if (page == pagerState.currentPage) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outlineVariant
                )
            )
        }
    }
}

@Composable
internal fun AppPosterImage(imageKey: String, title: String, modifier: Modifier, shape: Shape, contentScale: ContentScale) {
    if (imageKey.isBlank()) {
        AppArtwork(title, null, null, null, modifier.clip(shape))
    } else {
        AsyncImage(model = imageKey, contentDescription = "$title 封面", modifier = modifier.clip(shape), contentScale = contentScale)
    }
}

/** The work's category badge over its cover (none when the work has no category). */
@Composable
internal fun WorkCardFovBadge(listing: AppListing, modifier: Modifier = Modifier, compact: Boolean = false) {
    val label = listing.categoryName.ifBlank { return }
    Surface(modifier, shape = AppCorners.pill, color = Color.Black.copy(alpha = 0.45f), contentColor = Color.White) {
        Text(
            label,
            Modifier.padding(horizontal = if (compact) 6.dp else 8.dp, vertical = 2.dp),
            fontSize = if (compact) 10.sp else 12.sp,
            maxLines = 1,
        )
    }
}

/** A video page's still frame until the video player is in the build. */
@Composable
internal fun AppVideoPlayer(
    url: String,
    modifier: Modifier,
    cover: Boolean,
    showControls: Boolean,
    muted: Boolean,
    startAutoplayWhenReady: Boolean,
    fillMax: Boolean,
    animationEnabled: Boolean,
    onCoverAspectRatio: (Float) -> Unit,
) {
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        Icon(AppSymbols.play, contentDescription = "视频", tint = Color.White)
    }
}

/** The work's author: avatar (opens the author), the work's title and the author's name. */
@Composable
internal fun UserIdentityHeader(
    avatar: String,
    primaryName: String,
    secondaryName: String,
    imageKey: String,
    avatarShape: Shape,
    avatarBorder: BorderStroke,
    onAvatarClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onAvatarClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = avatar.ifBlank { imageKey },
            contentDescription = "$secondaryName 的头像",
            modifier = Modifier.size(44.dp).clip(avatarShape).border(avatarBorder, avatarShape),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(primaryName, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(secondaryName, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Follow the work's author by WorkDetailFollowSlot's rules, through the page's view model; the page
 * loads the author's follow state, and until it is known a tap asks to try again.
 */
@Composable
internal fun AuthorFollowAction(visible: Boolean, profile: UserSocialProfile?, pending: Boolean, onRequestLogin: () -> Unit) {
    val vm = LocalCommentViewModel.current ?: return
    if (!visible) return
    val loggedIn = vm.runtime?.authStore?.isLoggedIn() == true
    val busy = remember(profile?.userId) { mutableStateOf(false) }
    WorkDetailFollowButton(
        following = if (loggedIn) profile?.followingByMe else false,
        pending = pending || busy.value,
        modifier = Modifier.padding(start = 16.dp, top = 8.dp),
    ) {
        when {
            !loggedIn -> onRequestLogin()
            profile == null -> showToast("正在确认关注状态，请稍后重试")
            else -> {
                busy.value = true
                vm.toggleFeedAuthorFollow(profile.userId) { ok, _ ->
                    busy.value = false
                    if (!ok) showToast("关注操作失败，请稍后重试")
                }
            }
        }
    }
}

/** The gold/dirt vote as two compact choices. */
@Composable
internal fun WorkVoteControls(vote: WorkVoteUi, enabled: Boolean, onVote: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("DIRT" to "点屎", "GOLD" to "点金").forEach { (choice, label) ->
            val selected = vote.state?.choice == choice
            val count = vote.state?.let { if (choice == "GOLD") it.goldCount else it.dirtCount }
            Text(
                "$label ${count ?: "—"}",
                Modifier.clip(AppCorners.pill)
                    .clickable(enabled = enabled && !vote.busy && vote.state != null) { onVote(choice) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = if (selected) AppColors.Gold else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

@Composable
internal fun WorkCommentSortChip(order: WorkCommentOrder, onToggle: () -> Unit) {
    Surface(onClick = onToggle, shape = AppCorners.pill, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Text(order.label, Modifier.padding(horizontal = 10.dp, vertical = 6.dp), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun authorIdentityBackground(): Color = AppColors.Gold.copy(alpha = 0.12f)

@Composable
internal fun authorIdentityForeground(): Color = Color(0xFFB86B00)

/** A section card; the whole card is the click target when onClick is given. */
@Composable
internal fun easyCard(onClick: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(AppCorners.card)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        content = content,
    )
}

internal data class AppMarkdownStyle(
    val baseSize: TextUnit = 15.sp,
    val h1Size: TextUnit = 19.sp,
    val h2Size: TextUnit = 17.sp,
    val h1Weight: FontWeight = FontWeight.Bold,
    val h2Weight: FontWeight = FontWeight.SemiBold,
    val lineHeight: TextUnit = 22.sp,
    val collapsed: Boolean = false,
    val collapsedMaxLines: Int = Int.MAX_VALUE,
)

internal val DetailMarkdownStyle = AppMarkdownStyle()

/** A panorama section is drawn only when it holds an image or a video; others when not blank. */
internal fun shouldRenderDetailMarkdown(isSpanoramaSection: Boolean, markdown: String): Boolean =
    markdown.isNotBlank() && (!isSpanoramaSection || Regex("!\\[[^]]*]\\(|<video|\\.mp4", RegexOption.IGNORE_CASE).containsMatchIn(markdown))

/**
 * Markdown as plain text lines: headings by their sizes and weights, images and links by their
 * text, HTML tags left out; a collapsed style shows its first lines only.
 */
@Composable
internal fun MobileMarkdownText(markdown: String, modifier: Modifier, onOpenCommunity: (com.obrivex.android.platform.CommunityPostType) -> Unit, style: AppMarkdownStyle) {
    val lines = remember(markdown) {
        markdown.lines().map { line ->
            val level = line.takeWhile { it == '#' }.length
            level to line.drop(level).replace(Regex("<[^>]+>"), "").trim()
                .replace(Regex("!\\[([^]]*)]\\([^)]*\\)"), "$1")
                .replace(Regex("\\[([^]]*)]\\([^)]*\\)"), "$1")
                .replace("**", "")
        }.filter { it.second.isNotEmpty() }
    }
    Column(modifier) {
        (if (style.collapsed) lines.take(style.collapsedMaxLines) else lines).forEach { (level, text) ->
            Text(
                text,
                fontSize = when (level) { 0 -> style.baseSize; 1 -> style.h1Size; else -> style.h2Size },
                fontWeight = when (level) { 0 -> FontWeight.Normal; 1 -> style.h1Weight; else -> style.h2Weight },
                lineHeight = style.lineHeight,
            )
        }
    }
}

/** The listing as the store serves it holds no offline reason: a work the store took offline is not listed. */
internal val AppListing.storeOfflineReason: String? get() = null
