/*
 * Supplies the work detail page's small helpers: a cover that falls back to the icon, a media
 * asset sorted into image or video by the end of its type, a run-row rule that lets an APK
 * download take the place of online play, a horizontal pager with a row of page dots, and markdown
 * flattened into styled plain lines. The helpers share no state. The pager and its indicator
 * connect only through the PagerState that the caller creates and passes to both.
 */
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
    /**
     * These are the Material icons the page names by role: the overflow menu's vertical dots and
     * the run button's play triangle.
     */
    val moreVert = Icons.Filled.MoreVert
    val play = Icons.Filled.PlayArrow
}

/** The work's square cover: its cover image, else its icon. */
internal val AppListing.coverImage: String get() = coverUrl.ifBlank { iconUrl }

/** Online play is what the run row offers unless the work's APK is offered instead. */
internal fun isOnlineReady(canPlayOnline: Boolean, apkDownloadAvailable: Boolean): Boolean =
    canPlayOnline && !apkDownloadAvailable

/**
 * There are only two categories, so any asset that is not a video counts as an image.
 */
internal enum class AppMediaCategory { IMAGE, VIDEO }

/**
 * The suffix test ignores case, so "video" and "SHORT_VIDEO" both give VIDEO, while "VIDEO_COVER"
 * gives IMAGE because the word is not at the end.
 */
internal val AppMediaAsset.category: AppMediaCategory
    get() = if (type.endsWith("VIDEO", ignoreCase = true)) AppMediaCategory.VIDEO else AppMediaCategory.IMAGE

@Composable
internal fun WideHorizontalPager(
    state: PagerState,
    modifier: Modifier = Modifier,
    reverseDragDirection: Boolean = false,
    pageContent: @Composable PagerScope.(page: Int) -> Unit,
) {
    // reverseDragDirection is passed as reverseLayout, so it reverses the order the pages are laid
    // out in, and swiping follows that order.
    HorizontalPager(state = state, modifier = modifier, reverseLayout = reverseDragDirection, pageContent = pageContent)
}

/** One dot per page under a pager, the current page's filled. */
@Composable
internal fun RecordCarouselIndicator(pagerState: PagerState) {
    // A pager with zero or one page draws no dots, so a single image shows no indicator.
    if (pagerState.pageCount <= 1) return
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        // Each page gets one 6 dp circle, and only the circle at currentPage takes the primary
        // colour. For example, with 4 pages and currentPage 2, the third dot is filled.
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

/**
 * Level-1 headings use the h1 values, and level 2 and deeper all use the h2 values.
 * collapsedMaxLines defaults to Int.MAX_VALUE, so setting collapsed alone hides nothing until a
 * line count is also given.
 */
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

/**
 * This is the default style with 15 sp body text, not collapsed.
 */
internal val DetailMarkdownStyle = AppMarkdownStyle()

/**
 * Markdown as plain text lines: headings by their sizes and weights, images and links by their
 * text, HTML tags left out; a collapsed style shows its first lines only.
 */
@Composable
internal fun MobileMarkdownText(markdown: String, modifier: Modifier, onOpenCommunity: (com.obrivex.android.platform.CommunityPostType) -> Unit, style: AppMarkdownStyle) {
    /**
     * The parse is remembered per markdown string, so it reruns only when the text changes, not on
     * every recomposition.
     */
    val lines = remember(markdown) {
        markdown.lines().map { line ->
            val level = line.takeWhile { it == '#' }.length
            // Every leading '#' counts, so "###" is level 3 and renders like level 2. Tags are
            // removed before the trim, and the image pattern runs before the link pattern, so
            // "![a](x)" becomes "a" rather than "!a". For example, "## See [docs](u) <b>now</b>"
            // gives level 2 with the text "See docs now". Lines left empty after cleanup are
            // filtered out, so blank paragraph breaks disappear.
            level to line.drop(level).replace(Regex("<[^>]+>"), "").trim()
                .replace(Regex("!\\[([^]]*)]\\([^)]*\\)"), "$1")
                .replace(Regex("\\[([^]]*)]\\([^)]*\\)"), "$1")
                .replace("**", "")
        }.filter { it.second.isNotEmpty() }
    }
    /**
     * take counts the parsed lines, not wrapped display lines, so one long paragraph counts as a
     * single line.
     */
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
