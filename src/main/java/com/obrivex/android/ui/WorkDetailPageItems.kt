/*
 * Builds the rows of a work's detail list as LazyItemScope composables, most of which pass their
 * arguments straight to another item composable and swap an empty lambda in for each null
 * callback. Rows share state through MutableState holders supplied by the list owner, such as the
 * selected section index, the fullscreen media index and the pending follow and download flags: a
 * row writes a holder and whatever reads it recomposes. commentFocusEffect is a suspend step that
 * turns the fixed row order into list indices and stores the handled request number, so each
 * notification scrolls the list at most once. The remaining functions are small pieces:
 * information and tag rows, label helpers, the text document, badges, the video poster and the
 * author column.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset
import com.obrivex.android.platform.AppVersionRecord
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkAvailability
import kotlinx.coroutines.CoroutineScope

/*
 * The rows of a work's detail list (WorkDetailCommentListBody), each over the first commit's item
 * composable for that row.
 */

@Composable
internal fun LazyItemScope.identityItem(
    onOpenAuthor: (() -> Unit)?,
    listing: AppListing,
    authorAvatar: String?,
    authorName: String,
    ownAuthor: Boolean,
    loggedIn: Boolean,
    authorFollow: UserSocialProfile?,
    onRequestFollowLogin: () -> Unit,
    vm: AppViewModel,
    followPendingDelegate: MutableState<Boolean>,
) = WorkDetailAuthorItemContent(onOpenAuthor ?: {}, listing, authorAvatar, authorName, ownAuthor, loggedIn, authorFollow, onRequestFollowLogin, vm, followPendingDelegate)

/** The media pager: one page per media asset, each with its fullscreen button, and the page dots. */
@Composable
internal fun LazyItemScope.mediaItem(
    mediaCount: Int,
    detailMedia: List<AppMediaAsset>,
    mediaScope: CoroutineScope,
    listing: AppListing,
    mediaRatios: SnapshotStateMap<String, Float>,
    fullscreenMediaIndexDelegate: MutableState<Int?>,
) {
    // pageCount is the smaller of mediaCount and detailMedia.size, so a count larger than the list
    // never creates a page without an asset. For example, mediaCount 5 with 3 assets gives 3
    // pages. The lambda form is re-read by the pager state, so a change in either value changes
    // the page count.
    val pagerState = rememberPagerState(pageCount = { mediaCount.coerceAtMost(detailMedia.size) })
    // The pager's height follows the current page's recorded aspect ratio, looked up by the
    // asset's url in mediaRatios. If no ratio has been recorded for that url, or the current page
    // has no asset, it falls back to 16:9.
    val ratio = detailMedia.getOrNull(pagerState.currentPage)?.let { mediaRatios[it.url] } ?: (16f / 9f)
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        // aspectRatio is width over height, and clamping it to 0.56..1.8 stops a very tall or very
        // wide asset from making the pager extreme. A recorded 0.4 lays out as 0.56, and 3.0 lays
        // out as 1.8. The height changes as the current page changes.
        WideHorizontalPager(pagerState, Modifier.fillMaxWidth().aspectRatio(ratio.coerceIn(0.56f, 1.8f))) { page ->
            Box(Modifier.fillMaxSize()) {
                // The page and the fullscreen button share one Box. The button is drawn second, so
                // it sits over the page at the bottom-end corner. It gets this page's index and
                // the same fullscreen holder that the page gets.
                homeStoreMediaPagerPage(page, detailMedia, pagerState, listing, mediaRatios, fullscreenMediaIndexDelegate)
                Box(Modifier.align(Alignment.BottomEnd)) { WorkDetailFullscreenIndexButton(fullscreenMediaIndexDelegate, page) }
            }
        }
        // The indicator reads the same pagerState, so its dots follow each swipe without separate
        // state.
        RecordCarouselIndicator(pagerState)
    }
}

/**
 * Builds HomeStoreAppDetailItem with null callbacks replaced by no-op lambdas, then renders it
 * through its invoke() inside with, so the item runs in this row's scope.
 */
@Composable
internal fun LazyItemScope.actionsItem(
    listing: AppListing,
    detailListState: LazyListState,
    onFavorite: (() -> Unit)?,
    favorited: Boolean,
    selectionKnown: Boolean,
    workVote: WorkVoteUi,
    castVote: (String) -> Unit,
    canPlayOnline: Boolean,
    tabletDetail: Boolean,
    onRun: (() -> Unit)?,
    bothActionsUnavailable: Boolean,
    apkDownloadAvailable: Boolean,
    apkDownloadLabel: String,
    apkDownloadBusyDelegate: MutableState<Boolean>,
    loggedIn: Boolean,
    onRequestLogin: (() -> Unit)?,
    apkDownloadScope: CoroutineScope,
    vm: AppViewModel,
) = with(HomeStoreAppDetailItem(
    listing, detailListState, onFavorite ?: {}, favorited, selectionKnown, workVote, castVote, canPlayOnline, tabletDetail,
    onRun ?: {}, bothActionsUnavailable, apkDownloadAvailable, apkDownloadLabel, apkDownloadBusyDelegate, loggedIn,
    onRequestLogin ?: {}, apkDownloadScope, vm,
)) { invoke() }

/**
 * The support row shows only once availability is known. A null availability renders nothing, so
 * the item has no content until availability arrives.
 */
@Composable
internal fun LazyItemScope.supportItem(
    listing: AppListing,
    detail: AppDetail?,
    availability: WorkAvailability?,
    loading: Boolean,
    vm: AppViewModel,
    bothActionsUnavailable: Boolean,
) {
    if (availability != null) SupportPanelItem(listing, detail, availability, loading, vm, bothActionsUnavailable)(this)
}

/** The section tabs (更新, 简介, 评价, 攻略): a tap selects its section. */
@Composable
internal fun LazyItemScope.sectionTabsItem(
    detailSections: List<Pair<String, String>>,
    selectedDetailSectionDelegate: MutableState<Int>,
) {
    // The tabs are laid out left to right, 24dp apart, and each is a single line.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // Each tab compares its index with the shared holder. A tap writes that index, which
        // recolours every tab and changes anything else that reads the selection. Only the label
        // (first) of each pair is read here.
        detailSections.forEachIndexed { index, item ->
            val selected = selectedDetailSectionDelegate.value == index
            Text(
                item.first,
                modifier = Modifier.clickable { selectedDetailSectionDelegate.value = index }.padding(vertical = 8.dp),
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Forwards to HomeStoreAppDetailSectionItem, with no-op lambdas for null login and community
 * callbacks, and passes the selection holder on with the active section and its content.
 */
@Composable
internal fun LazyItemScope.sectionBodyItem(
    listing: AppListing,
    detail: AppDetail?,
    vm: AppViewModel,
    onRequestLogin: (() -> Unit)?,
    onOpenCommunity: ((CommunityPostType) -> Unit)?,
    activeDetailContent: String,
    activeDetailSection: Pair<String, String>,
    selectedDetailSectionDelegate: MutableState<Int>,
) = HomeStoreAppDetailSectionItem(
    listing, detail, vm, onRequestLogin ?: {}, onOpenCommunity ?: {}, activeDetailContent, activeDetailSection, selectedDetailSectionDelegate,
)(this)

/**
 * The competition tags arrive as a State holder rather than a Set, so the item reads their current
 * value whenever it composes.
 */
@Composable
internal fun LazyItemScope.informationItem(
    informationExpandedDelegate: MutableState<Boolean>,
    listing: AppListing,
    detailTags: List<String>,
    competitionTagsDelegate: State<Set<String>>,
) = HomeStoreAppDetailInfoItem(informationExpandedDelegate, listing, detailTags, competitionTagsDelegate)

/**
 * A null callback becomes a no-op, so the community entry still shows but a tap does nothing.
 */
@Composable
internal fun LazyItemScope.communityItem(onOpenCommunity: ((CommunityPostType) -> Unit)?) = CommunityEntryItem(onOpenCommunity ?: {})

/**
 * Forwards the focus, loading flag, loaded comments, per-work page holder and author-only toggle
 * to CommentTabsItem.
 */
@Composable
internal fun LazyItemScope.commentTabsItem(
    notificationFocus: NotificationCommentFocus?,
    commentsLoading: Boolean,
    listing: AppListing,
    comments: List<BulletComment>,
    commentPagesDelegate: State<Map<String, BulletCommentPage>>,
    authorOnlyDelegate: MutableState<Boolean>,
) = CommentTabsItem(notificationFocus, commentsLoading, listing, comments, commentPagesDelegate, authorOnlyDelegate)

/**
 * Scrolls the detail list to the comment a notification points at, once per notification request:
 * to its thread when loaded, else to the comment tabs once no further page can hold it.
 */
internal suspend fun commentFocusEffect(
    notificationFocus: NotificationCommentFocus?,
    commentContent: WorkCommentListContent,
    commentsLoading: Boolean,
    commentsError: String?,
    listing: AppListing,
    mediaCount: Int,
    detailListState: LazyListState,
    focusedCommentRequestDelegate: MutableState<Long>,
    commentPagesDelegate: State<Map<String, BulletCommentPage>>,
) {
    // Without a notification focus there is nothing to scroll to.
    val focus = notificationFocus ?: return
    // Returns when this request number has already been handled or while comments are loading. The
    // step can therefore run again on every input change, but it scrolls at most once per request
    // and never against a list that is still loading.
    if (focusedCommentRequestDelegate.value == focus.request || commentsLoading) return
    // identity, media (when shown), actions, support, section tabs, section body, banner, information, community
    val commentTabsIndex = (if (mediaCount > 0) 9 else 8)
    // Finds the thread that holds the comment, either as its root or among its replies. The result
    // is -1 when no loaded thread holds it.
    val threadIndex = commentContent.threads.indexOfFirst { thread ->
        thread.root.id == focus.commentId || thread.replies.any { it.id == focus.commentId }
    }
    // The paging state for this work decides whether a later page could still contain the comment.
    val page = commentPagesDelegate.value[listing.id]
    // Thread rows start right after the comment tabs. With media shown the tabs are row 9, so a
    // comment in the third thread (index 2) targets 9 + 1 + 2 = 12. If the comment is not found,
    // the target is the tabs row when the id is blank, loading failed, no page is known or no
    // further page exists. Otherwise the step returns without marking the request, so it can run
    // again after more pages load.
    val target = when {
        threadIndex >= 0 -> commentTabsIndex + 1 + threadIndex
        focus.commentId.isBlank() || commentsError != null || page == null || !page.hasNextCommentPage() -> commentTabsIndex
        else -> return
    }
    // The request is marked as handled before the scroll suspends. A rerun during the animation
    // then stops at the check above and does not start a second scroll.
    focusedCommentRequestDelegate.value = focus.request
    detailListState.animateScrollToItem(target)
}

/** The community entry card of a work's page. */
@Composable
internal fun WorkDetailCommunityEntry(onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole card the tap target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = AppCorners.card,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title the free width, which pushes the arrow to the end of the
            // row.
            Text("作品社区", Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
        }
    }
}

/**
 * The label column has a fixed 72dp width, so values line up across rows. The value takes the rest
 * of the width and wraps, and top alignment keeps the label level with the value's first line.
 */
@Composable
internal fun homeStoreWorkDetailInformationRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(72.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Text(value, Modifier.weight(1f), fontSize = 14.sp)
    }
}

/**
 * Tags wrap onto new lines as needed. Each tag is rendered with a flag telling whether it is in
 * competitionTags.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun homeStoreWorkDetailTagRow(tags: List<String>, competitionTags: Set<String>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        tags.forEach { WorkDetailTagRowContent(it, it in competitionTags) }
    }
}

/**
 * The orientation is trimmed and lowercased before matching, so surrounding spaces and letter case
 * do not matter. A value that matches no entry, including an empty one, shows the Auto label.
 */
internal fun homeStoreMobileOrientationLabel(orientation: String): String =
    DiscoveryOrientation.entries.firstOrNull { it.value == orientation.trim().lowercase() }?.label ?: DiscoveryOrientation.Auto.label

internal fun homeStorePackageSizeLabel(sizeBytes: Long): String = formatBytes(sizeBytes)

/**
 * The label is fixed text chosen only by the flag.
 */
internal fun homeStoreRunButtonLabel(bothActionsUnavailable: Boolean): String =
    if (bothActionsUnavailable) "该游戏只能在桌面端游玩" else "在线游玩"

/**
 * Returns versions as given, in the same order. listing is not read.
 */
internal fun homeStoreDetailUpdateRecords(listing: AppListing, versions: List<AppVersionRecord>): List<AppVersionRecord> = versions

/** A work's text document (introduction, official guide); blank text shows [emptyText]. */
@Composable
internal fun WorkContentDocument(markdown: String, emptyText: String = "", embedded: Boolean = false) {
    // Whitespace-only markdown also counts as blank and shows emptyText. Because emptyText
    // defaults to empty, nothing visible appears by default.
    if (markdown.isBlank()) {
        Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    } else {
        // Embedded documents drop the 8dp vertical padding so they sit flush inside their
        // container. The third argument is an empty lambda.
        MobileMarkdownText(markdown, Modifier.fillMaxWidth().padding(vertical = if (embedded) 0.dp else 8.dp), {}, DetailMarkdownStyle)
    }
}

/** A post's formal kind as a small badge. */
@Composable
internal fun CommunityFormalMetadata(kind: String, label: String) {
    // A small cyan-tinted badge.
    Surface(shape = AppCorners.tag, color = Brand.cyan.copy(alpha = 0.12f)) {
        // A blank label falls back to 官方攻略 for kind OFFICIAL_GUIDE, and to the raw kind string
        // otherwise.
        Text(
            label.ifBlank { if (kind == "OFFICIAL_GUIDE") "官方攻略" else kind },
            Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Brand.cyan,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A video page's poster with a play mark; the surface reports the poster's ratio. */
@Composable
internal fun homeStorePreviewVideoSurface(url: String, posterUrl: String, title: String, onRatio: (Float) -> Unit) {
    // The play icon is centred over the poster, which is drawn undimmed.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        homeStoreMediaPoster(posterUrl, title, false)
        Icon(AppSymbols.play, contentDescription = "$title 视频", tint = Color.White)
    }
}

@Composable
internal fun homeStoreMediaPoster(url: String, title: String, dimmed: Boolean) {
    // ContentScale.Fit shows the whole poster inside the box without cropping. dimmed lowers the
    // alpha to 0.8.
    AsyncImage(
        model = url,
        contentDescription = "$title 视频封面",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        alpha = if (dimmed) 0.8f else 1f,
    )
}

@Composable
internal fun WorkDetailAuthorInformation(
    onOpenAuthor: () -> Unit,
    listing: AppListing,
    authorAvatar: String?,
    authorName: String?,
    modifier: Modifier,
) {
    // Shows the title (at most two lines), then the tappable author name, then an optional
    // subtitle, 4dp apart.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(listing.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A null or blank authorName falls back to listing.authorName.
        Text(
            authorName.orEmpty().ifBlank { listing.authorName },
            modifier = Modifier.clickable(onClick = onOpenAuthor),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The subtitle is composed only when it is not blank, so an empty one leaves no gap.
        if (listing.subtitle.isNotBlank()) {
            Text(listing.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The fullscreen button's icon over a media page. */
@Composable
internal fun WorkDetailFullscreenIcon() {
    // The half-transparent black backing keeps the white icon visible over bright media.
    Surface(shape = AppCorners.control, color = Color.Black.copy(alpha = 0.5f), contentColor = Color.White) {
        Icon(Icons.Filled.Fullscreen, contentDescription = "全屏查看", Modifier.padding(4.dp))
    }
}

/** The share item's trailing mark: the work's icon. */
@Composable
internal fun WorkDetailMenuIcon(listing: AppListing) {
    // A 24dp square holding the work's avatar content.
    Surface(Modifier.width(24.dp).height(24.dp), shape = AppCorners.control) { WorkDetailAvatarContent(listing) }
}

/** The author box's follow control: WorkDetailFollowSlot with the box's modifier. */
@Composable
internal fun WorkDetailAuthorFollow(
    ownAuthor: Boolean,
    listing: AppListing,
    loggedIn: Boolean,
    authorFollow: UserSocialProfile?,
    onRequestFollowLogin: () -> Unit,
    vm: AppViewModel,
    followPending: MutableState<Boolean>,
    modifier: Modifier,
) = WorkDetailFollowSlot(modifier, ownAuthor, listing, loggedIn, authorFollow, onRequestFollowLogin, vm, followPending)
