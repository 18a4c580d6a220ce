/*
 * Renders the detail screen for one app listing as a single column: a top bar with back, title,
 * loading spinner and overflow menu, an optional retry row when the detail failed to load, and a
 * comment list whose header slot holds the work's detail body, with a comment composer laid over
 * the list's bottom edge. The class holds layout only and no logic of its own: every value and
 * callback arrives through the constructor and is handed on to WorkDetailMoreMenuItems,
 * WorkCommentList, WorkDetailCommentListBody and WorkCommentInputArea. Its MutableState fields are
 * the caller's own objects, so a write here, such as opening the menu, is seen by the caller and
 * by every composable that receives the same state. Content must be invoked inside a
 * BoxWithConstraints, since it reads maxWidth and maxHeight and aligns itself with that scope.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent

import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkAvailability
import com.obrivex.android.platform.WorkCommentOrder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain vals are fixed for the life of this object, while the State and MutableState fields are
 * read through .value inside Content, so Compose tracks those reads and recomposes the reading
 * scope when they change.
 */
internal class HomeStoreAppDetailContent(
    val composerBottomInset: Dp,
    val detailError: Boolean,
    val loading: Boolean,
    val onBack: () -> Unit,
    val detailMoreMenuOpen: MutableState<Boolean>,
    val loggedIn: Boolean,
    val detailShareDialogOpen: MutableState<Boolean>,
    val onRequestShareLogin: () -> Unit,
    val canReport: Boolean,
    val onReport: () -> Unit,
    val listing: AppListing,
    val vm: AppViewModel,
    val comments: List<BulletComment>,
    val commentsLoading: Boolean,
    val commentsError: String?,
    val onRetryComments: () -> Unit,
    val commentDraft: WorkCommentDraft,
    val onRequestLogin: () -> Unit,
    val onDeleteComment: (BulletComment, (Boolean) -> Unit) -> Unit,
    val notificationFocus: NotificationCommentFocus?,
    val detailListState: LazyListState,
    val commentOrder: WorkCommentOrder,
    val authorOnly: MutableState<Boolean>,
    val viewerProfile: State<UserProfile?>,
    val commentPages: State<Map<String, BulletCommentPage>>,
    val mediaCount: Int,
    val focusedCommentRequest: MutableState<Long>,
    val onOpenAuthor: () -> Unit,
    val authorAvatar: String,
    val authorName: String,
    val ownAuthor: Boolean,
    val authorFollow: UserSocialProfile?,
    val followPending: MutableState<Boolean>,
    val onRequestFollowLogin: () -> Unit,
    val detailMedia: List<AppMediaAsset>,
    val fullscreenMediaIndex: MutableState<Int?>,
    val mediaRatios: SnapshotStateMap<String, Float>,
    val mediaScope: CoroutineScope,
    val onFavorite: () -> Unit,
    val favorited: Boolean,
    val selectionKnown: Boolean,
    val workVote: WorkVoteUi,
    val castVote: (String) -> Unit,
    val canPlayOnline: Boolean,
    val onRun: () -> Unit,
    val bothActionsUnavailable: Boolean,
    val apkDownloadAvailable: Boolean,
    val apkDownloadBusy: MutableState<Boolean>,
    val apkDownloadLabel: String,
    val apkDownloadScope: CoroutineScope,
    val detail: AppDetail?,
    val availability: WorkAvailability,
    val detailSections: List<Pair<String, String>>,
    val selectedDetailSection: MutableState<Int>,
    val onOpenCommunity: (CommunityPostType) -> Unit,
    val activeDetailContent: String,
    val activeDetailSection: Pair<String, String>,
    val informationExpanded: MutableState<Boolean>,
    val detailTags: List<String>,
    val competitionTags: State<Set<String>>,
    val commentsVisible: State<Boolean>,
    val onSubmitComment: (String, String, List<String>, List<String>, (Boolean, String?) -> Unit) -> Unit,
    val keyboardOpen: Boolean,
    val bottomInset: Dp,
) {
    // Written as an extension on BoxWithConstraintsScope so the window size (maxWidth, maxHeight)
    // and the box's align modifier are available without extra parameters.
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val tabletLandscape = isTabletLandscapeWindow(maxWidth, maxHeight)
        val tabletPortrait = isTabletPortraitWindow(maxWidth, maxHeight)
        // Any tablet window, whether landscape or portrait, gets the width-capped, centered
        // layout; phone windows get neither check and fill the box.
        val tabletDetail = tabletLandscape || tabletPortrait
        // On phones this value is still computed, but it goes unused because the phone branch of
        // the modifier below never reads it.
        val tabletMaxWidth = if (tabletLandscape) {
            TabletLandscapeContentMaxWidth
        } else {
            TabletPortraitContentMaxWidth
        }

        // On tablets, widthIn before fillMaxWidth lets the column take the full width only up to
        // the cap, and align(TopCenter) centers it. For example, a window wider than the cap
        // yields a cap-wide column with equal margins. The bottom padding is chained after both
        // branches, so composerBottomInset shrinks the content area on phones and tablets alike.
        Column(
            modifier = if (tabletDetail) {
                Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = tabletMaxWidth)
                    .fillMaxWidth()
                    .fillMaxHeight()
            } else {
                Modifier.fillMaxSize()
            }.padding(bottom = composerBottomInset)
        ) {
            // statusBarsPadding keeps the top bar below the system status bar; the end padding of
            // 12dp is larger than the start padding so the overflow icon does not sit against the
            // edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppBackButton(onBack)
                // weight(1f) makes the title take all remaining width, which pushes the spinner
                // and the menu button to the end of the row.
                Text(
                    "作品详情",
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The spinner depends only on loading, so it can appear together with existing
                // content and is never shown alongside the error row below.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                }
                // Wrapping the button and the menu in one Box anchors the DropdownMenu to the
                // button's position.
                Box {
                    // The menu's open flag lives in the shared detailMoreMenuOpen state;
                    // WorkDetailMoreMenuItems receives that same state, so a chosen item can close
                    // the menu as well as a dismiss can.
                    IconButton(onClick = { detailMoreMenuOpen.value = true }) {
                        Icon(AppSymbols.moreVert, contentDescription = "更多")
                    }
                    DropdownMenu(
                        expanded = detailMoreMenuOpen.value,
                        onDismissRequest = { detailMoreMenuOpen.value = false },
                        shape = AppCorners.card,
                        containerColor = appPopupContainerColor(),
                        tonalElevation = 0.dp
                    ) {
                        WorkDetailMoreMenuItems(
                            detailMoreMenuOpen,
                            loggedIn,
                            detailShareDialogOpen,
                            onRequestShareLogin,
                            canReport,
                            onReport,
                            listing,
                        )
                    }
                }
            }
            // The error row is suppressed while loading, so retry is offered only when no request
            // is running; pressing it asks the view model to reload the detail for this listing's
            // id.
            if (detailError && !loading) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "作品详情加载失败",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error
                    )
                    TextButton(onClick = { vm.loadListingDetail(listing.id) }) {
                        Text("重试")
                    }
                }
            }
            // weight(1f) gives this box all the column height between the top bar and the bottom
            // padding; the list fills it and the composer is drawn on top of its lower part rather
            // than below it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Paging info is looked up by listing id; when no page has been stored for this
                // id, the lookup is null and the list is told there is no next page, so it offers
                // no "load more".
                val commentPage = commentPages.value[listing.id]
                // The list receives, in order, the comments, the author-only filter, the viewer
                // id, loading and error state, whether more pages exist, an appending load-more
                // call, retry, reply, delete and report handlers. Its content slot builds
                // WorkDetailCommentListBody from this screen's values and invokes the result with
                // the list's own receiver, so the detail body renders inside the same scrolling
                // list as the comments. detailListState is passed both to that body and as
                // pagingState, so the header and the paging logic share one scroll position.
                WorkCommentList(
                    comments,
                    authorOnly.value,
                    viewerProfile.value?.id ?: "",
                    commentsLoading,
                    commentsError,
                    commentPage != null && commentPage.hasNextCommentPage(),
                    { vm.loadBullets(listing.id, append = true) },
                    onRetryComments,
                    { openWorkCommentReply(commentDraft, it, loggedIn, onRequestLogin) },
                    onDeleteComment,
                    { comment ->
                        if (!loggedIn) {
                            // Reporting a comment requires a session; without one, the login
                            // request runs and no report is opened.
                            onRequestLogin()
                        } else {
                            // The report label is a fixed prefix plus at most the first 36
                            // characters of the comment. A 50-character comment shows only its
                            // first 36, while a 10-character one shows in full.
                            vm.openContentReport(
                                ContentReportTarget(
                                    ContentReportTargetType.WORK_COMMENT,
                                    comment.id,
                                    "评论：" + comment.content.take(36)
                                )
                            )
                        }
                    },
                    focus = notificationFocus,
                    content = {
                        WorkDetailCommentListBody(
                            notificationFocus = notificationFocus,
                            commentsLoading = commentsLoading,
                            mediaCount = mediaCount,
                            focusedCommentRequestDelegate = focusedCommentRequest,
                            commentsError = commentsError,
                            commentPagesDelegate = commentPages,
                            listing = listing,
                            detailListState = detailListState,
                            tabletDetail = tabletDetail,
                            onOpenAuthor = onOpenAuthor,
                            authorAvatar = authorAvatar,
                            authorName = authorName,
                            ownAuthor = ownAuthor,
                            loggedIn = loggedIn,
                            authorFollow = authorFollow,
                            followPendingDelegate = followPending,
                            onRequestFollowLogin = onRequestFollowLogin,
                            vm = vm,
                            detailMedia = detailMedia,
                            fullscreenMediaIndexDelegate = fullscreenMediaIndex,
                            mediaRatios = mediaRatios,
                            mediaScope = mediaScope,
                            onFavorite = onFavorite,
                            favorited = favorited,
                            selectionKnown = selectionKnown,
                            workVote = workVote,
                            castVote = castVote,
                            canPlayOnline = canPlayOnline,
                            onRun = onRun,
                            bothActionsUnavailable = bothActionsUnavailable,
                            apkDownloadAvailable = apkDownloadAvailable,
                            apkDownloadBusyDelegate = apkDownloadBusy,
                            apkDownloadLabel = apkDownloadLabel,
                            onRequestLogin = onRequestLogin,
                            apkDownloadScope = apkDownloadScope,
                            detail = detail,
                            availability = availability,
                            loading = loading,
                            detailSections = detailSections,
                            selectedDetailSectionDelegate = selectedDetailSection,
                            onOpenCommunity = onOpenCommunity,
                            activeDetailContent = activeDetailContent,
                            activeDetailSection = activeDetailSection,
                            informationExpandedDelegate = informationExpanded,
                            detailTags = detailTags,
                            competitionTagsDelegate = competitionTags,
                            comments = comments,
                            authorOnlyDelegate = authorOnly,
                        )(this)
                    },
                    pagingState = detailListState,
                    order = commentOrder
                )
                // The composer is shown whenever the comments are visible, and also while a draft
                // is open, so a reply in progress keeps its input even after the comments scroll
                // out of view.
                if (commentsVisible.value || commentDraft.open) {
                    // The opaque background stops list items underneath from showing through the
                    // composer, because it overlays the list instead of taking its own layout
                    // space.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.background)
                    ) {
                        // Mention search and comment image upload both go through
                        // vm.communityRequest with the same first argument, so they run the same
                        // way as the view model's other community calls; the upload wraps the
                        // transfer and its progress callback in UploadCommentImage and passes that
                        // object's invoke.
                        WorkCommentInputArea(
                            commentDraft,
                            loggedIn,
                            onRequestLogin,
                            onSubmitComment,
                            { query, limit -> vm.communityRequest(true, commentMentionSearch(query, limit)) },
                            { transfer, onProgress -> vm.communityRequest(true, UploadCommentImage(transfer, onProgress)::invoke) },
                            // Without an open keyboard or outer inset, the composer keeps clear of the navigation bar itself
                            if (!keyboardOpen && bottomInset == 0.dp) {
                                Modifier.navigationBarsPadding()
                            } else {
                                Modifier
                            }
                        )
                    }
                }
            }
        }
    }
}
