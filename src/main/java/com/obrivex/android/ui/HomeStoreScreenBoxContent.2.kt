package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.UserSocialProfile

// Content of the home screen's main BoxWithConstraints: feed, top bar and detail overlay.
internal class HomeStoreScreenBoxContent(
    val density: Density,
    val fullFeedLoading: Boolean,
    val feedInteractionEnabled: Boolean,
    val bottomInset: Dp,
    val showingFollowing: Boolean,
    val visibleFeed: List<AppListing>,
    val externalDetail: AppListing?,
    val feedError: String?,
    val showingSelected: Boolean,
    val useBlackHomeBackground: Boolean,
    val selectedRetry: MutableIntState,
    val followingPage: MutableIntState,
    val followingWorks: MutableState<List<AppListing>>,
    val followingHasMore: MutableState<Boolean>,
    val followingLoading: MutableState<Boolean>,
    val followingError: MutableState<String?>,
    val followingRetry: MutableIntState,
    val vm: AppViewModel,
    val selectedFollowingAuthor: MutableState<UserSocialProfile?>,
    val visible: Boolean,
    val detailListing: AppListing?,
    val playListing: AppListing?,
    val authorListing: AppListing?,
    val loggedIn: State<Boolean>,
    val foreground: State<Boolean>,
    val commentsOpen: Boolean,
    val selectedLoading: MutableState<Boolean>,
    val selectedHasMore: MutableState<Boolean>,
    val selectedError: MutableState<String?>,
    val selectedPage: MutableIntState,
    val mode: MutableState<HomeFeedMode>,
    val feedTopBarHeightPx: MutableIntState,
    val player: State<WorkPlayerState?>,
    val draggedDetailListing: MutableState<AppListing?>,
    val accountGeneration: State<Long>,
    val currentUserId: String?,
    val workNavigation: HomeWorkNavigationController,
    val onOpenDiscover: () -> Unit,
    val mainPageSwipeEnabled: Boolean,
    val detailDragAllowed: () -> Boolean,
    val pendingReactions: State<Map<WorkReactionKey, PendingWorkReaction>>,
    val listingActions: State<Map<String, Pair<Boolean?, Boolean>>>,
    val confirmedReactions: State<Map<WorkReactionKey, Boolean>>,
    val authorFollowMap: State<Map<String, UserSocialProfile>>,
    val detailMediaFullscreen: MutableState<Boolean>,
    val detailMotion: HomeDetailMotion,
    val detailSurfaceListing: MutableState<AppListing?>,
    val detailOpeningDragOrigin: MutableFloatState,
    val headerOverlay: RecommendationHeaderOverlay,
    val onRequestLogin: () -> Unit,
    val onOpenCommentSheet: (AppListing) -> Unit,
    val loading: Boolean,
    val onMenu: () -> Unit,
    val onSearch: () -> Unit,
    val inlineComments: RecommendationCommentsState,
    val authorsRetry: MutableIntState,
    val selectedCategory: State<String?>,
    val followingAuthors: MutableState<List<UserSocialProfile>>,
    val authorsLoading: MutableState<Boolean>,
    val authorsError: MutableState<String?>,
    val onExternalWorkClosed: () -> Unit,
    val detail: State<AppDetail?>,
    val detailLoading: State<Boolean>,
    val detailError: State<Boolean>,
    val externalWorkActive: MutableState<Boolean>,
    val onOpenCommunity: (String, CommunityPostType) -> Unit,
    val bulletsMap: State<Map<String, List<BulletComment>>>,
    val bulletsLoading: State<Set<String>>,
    val bulletErrors: State<Map<String, String>>,
) : @Composable BoxWithConstraintsScope.() -> Unit {
// The class acts as the BoxWithConstraints content lambda, and every member is read when the box
// recomposes this content.
@Composable
    override fun invoke(scope: BoxWithConstraintsScope): Unit = with(scope) {
        // maxWidth is this box's incoming constraint, so every slide distance follows the space
        // the home screen actually gets, not the display width.
        val widthPx = with(density) { maxWidth.toPx() }
        // Slide distances scale with the measured width. At 400.dp and density 2.5, widthPx is
        // 1000, so the detail slides 720px, the player 280px and the author page 240px.
        val detailSlide = widthPx * 0.72f
        val playerSlide = widthPx * 0.28f
        val authorSlide = widthPx * 0.24f
        // Full loading is checked before emptiness, so an empty feed during loading shows the
        // loading screen, not the empty state.
        if (fullFeedLoading) {
            FeedLoadingScreen(interactionEnabled = feedInteractionEnabled, bottomInset = bottomInset, hasFollowing = showingFollowing)
        } else if (visibleFeed.isEmpty()) Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(72.dp).clip(AppCorners.card).background(Brush.linearGradient(Brand.gradient)), contentAlignment = Alignment.Center) {
                // The icon is decorative, so it has no content description.
                Icon(Icons.Default.AutoAwesome, null, Modifier.size(38.dp), tint = Color.White)
            }
            // Title precedence: a feed error wins, then selected mode, then following filtered to
            // one author, then following in general, then the generic empty text.
            Spacer(Modifier.height(16.dp)); Text(if (feedError != null) "作品加载失败" else if (showingSelected) "暂无官方精选作品" else if (showingFollowing && selectedFollowingAuthor.value != null) "这位作者还没有可展示的作品" else if (showingFollowing) "关注列表还没有新作品" else "作品暂时没有加载出来", color = if (useBlackHomeBackground) Color.White else MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // A non-null feedError is shown verbatim in the error colour. Otherwise the hint
            // matches the title branch chosen above.
            Text(feedError ?: if (showingSelected) "可切换到推荐浏览其他作品" else if (showingFollowing && selectedFollowingAuthor.value != null) "换位作者看看，或切回全部作者。" else if (showingFollowing) "关注创作者后，他们的新作品会在这里出现。" else "当前筛选下还没有可体验的作品", color = if (feedError != null) MaterialTheme.colorScheme.error else if (useBlackHomeBackground) Color.White.copy(alpha = 0.72f) else MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            // The retry branches follow the same mode order as the messages above. Selected mode
            // only increments selectedRetry, following mode refreshes its own paging state, and
            // every other mode reloads the whole feed.
            Spacer(Modifier.height(16.dp)); GradientButton("重新加载", { if (showingSelected) selectedRetry.intValue = selectedRetry.intValue + 1 else if (showingFollowing) refreshFollowing(followingPage, followingWorks, followingHasMore, followingLoading, followingError, followingRetry) else vm.refreshFeed() }, Modifier.width(160.dp))
        } else BoxWithConstraints(Modifier.fillMaxSize()) {
            // Only a non-empty feed reaches this branch. It gets the full box plus detailSlide and
            // playerSlide; authorSlide is used only by the detail overlay.
            HomeStoreScreenFeedContent(visible, feedInteractionEnabled, density, visibleFeed, detailListing, playListing, authorListing, loggedIn, foreground, vm, commentsOpen, showingSelected, selectedLoading, selectedHasMore, selectedError, selectedPage, showingFollowing, followingLoading, followingHasMore, followingError, followingPage, mode, selectedFollowingAuthor, feedTopBarHeightPx, bottomInset, player, draggedDetailListing, accountGeneration, currentUserId, workNavigation, detailSlide, onOpenDiscover, playerSlide, mainPageSwipeEnabled, detailDragAllowed, pendingReactions, listingActions, confirmedReactions, authorFollowMap, detailMediaFullscreen, detailMotion, detailSurfaceListing, detailOpeningDragOrigin, headerOverlay, onRequestLogin, onOpenCommentSheet)
        }
        // The header is composed only while no player is active. With a player open,
        // feedTopBarHeightPx is not updated and keeps its last measured height.
        if (player.value == null) {
            // The header stays transparent with no tonal or shadow elevation, so the feed remains
            // visible beneath it.
            val headerColor = Color.Transparent
            // The header reports its measured height into feedTopBarHeightPx, which the feed
            // reads. It is placed after the feed, so it draws on top of it.
            Surface(Modifier.fillMaxWidth().align(Alignment.TopCenter).onSizeChanged { size -> feedTopBarHeightPx.intValue = size.height }, color = headerColor, tonalElevation = 0.dp, shadowElevation = 0.dp) {
                HomeStoreScreenHeaderContent(loading, feedError, showingFollowing, onMenu, vm, showingSelected, selectedRetry, followingPage, followingWorks, followingHasMore, followingLoading, followingError, followingRetry, onSearch, inlineComments, loggedIn, onRequestLogin, mode, fullFeedLoading, headerOverlay, authorsRetry, selectedFollowingAuthor, selectedCategory, followingAuthors, authorsLoading, authorsError)
            }
        }
        // An external detail wins; otherwise the detail surface shows only while the detail motion is displayed.
        AnimatedPageOverlay(externalDetail ?: detailSurfaceListing.value.takeIf { detailMotion.displayed }, contentKey = { listing -> listing.id }, enterFromStart = false, fadeOnly = false) { _ ->
            HomeStoreScreenDetailContent(detailListing, authorSlide, widthPx, workNavigation, vm, loggedIn, onExternalWorkClosed, detail, detailLoading, detailError, detailMediaFullscreen, detailMotion, draggedDetailListing, externalWorkActive, externalDetail, currentUserId, bottomInset, onRequestLogin, onOpenCommunity, pendingReactions, listingActions, confirmedReactions, bulletsMap, bulletsLoading, bulletErrors)
        }
    }
}
