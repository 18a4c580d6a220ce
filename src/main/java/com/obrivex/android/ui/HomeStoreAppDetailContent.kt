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
 * This class carries every value and callback the detail screen needs. The MutableState fields are
 * written directly from this UI: menu, share dialog, fullscreen index, selected section,
 * expansion, author-only filter, follow pending and download busy. The caller that owns them sees
 * those writes.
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
    // The BoxWithConstraintsScope receiver supplies maxWidth and maxHeight for the tablet checks,
    // and align() for centring the column.
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Both window checks are made separately because landscape and portrait tablets get
        // different maximum content widths. Any other window uses the full width.
        val tabletLandscape = isTabletLandscapeWindow(maxWidth, maxHeight)
        val tabletPortrait = isTabletPortraitWindow(maxWidth, maxHeight)
        val tabletDetail = tabletLandscape || tabletPortrait
        val tabletMaxWidth = if (tabletLandscape) {
            TabletLandscapeContentMaxWidth
        } else {
            TabletPortraitContentMaxWidth
        }

        // On tablets the column is centred and capped at the tablet max width. The bottom padding
        // is applied in both cases, so the comment list ends above the composer inset.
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
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppBackButton(onBack)
                Text(
                    "作品详情",
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The spinner sits beside the title only while the detail is loading, and it does
                // not block the rest of the screen.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                }
                Box {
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
                        // The menu is closed before branching, so it does not stay open behind the
                        // share dialog or the login prompt.
                        DropdownMenuItem(
                            text = { Text("分享") },
                            onClick = {
                                detailMoreMenuOpen.value = false
                                if (loggedIn) {
                                    // Sharing needs a logged-in user; logged-out users get the
                                    // share-specific login request instead of the dialog.
                                    detailShareDialogOpen.value = true
                                } else {
                                    onRequestShareLogin()
                                }
                            }
                        )
                        // The report entry is left out of the menu entirely when canReport is
                        // false, not shown disabled.
                        if (canReport) {
                            DropdownMenuItem(
                                text = { Text("举报") },
                                onClick = {
                                    detailMoreMenuOpen.value = false
                                    onReport()
                                }
                            )
                        }
                    }
                }
            }
            // The error row is hidden while a load is running, so a retry does not show the stale
            // failure next to the progress indicator.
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
                    // Retry reloads only the detail for this listing. Comments have their own
                    // retry path.
                    TextButton(onClick = { vm.loadListingDetail(listing.id) }) {
                        Text("重试")
                    }
                }
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                val commentPage = commentPages.value[listing.id]
                // The next-page flag is false until a page for this listing has been loaded, so
                // the list does not request more before the first page exists.
                WorkCommentList(
                    comments,
                    authorOnly.value,
                    viewerProfile.value?.id?.toString() ?: "",
                    commentsLoading,
                    commentsError,
                    commentPage != null && commentPage.hasNextCommentPage(),
                    { vm.loadBullets(listing.id, append = true) },
                    onRetryComments,
                    { openWorkCommentReply(commentDraft, it, loggedIn, onRequestLogin) },
                    onDeleteComment,
                    { comment ->
                        if (!loggedIn) {
                            // A report needs a logged-in user, so logged-out users are sent to
                            // login and no report target is opened.
                            onRequestLogin()
                        } else {
                            // The report label is the comment content cut to its first 36
                            // characters. A 50-character comment contributes 36; a shorter one is
                            // used whole.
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
                    header = {
                        Column {
                            val context = LocalContext.current
                            // The page count is one more than mediaCount because the cover is page
                            // 0 ahead of the media. The lambda is read on demand, so a later
                            // change in mediaCount changes the page count without recreating the
                            // pager state.
                            val pagerState = rememberPagerState(pageCount = { mediaCount + 1 })
                            // Only on tablets do the author header and follow action get 24dp of
                            // side padding; on phones they keep their own spacing.
                            Column(modifier = if (tabletDetail) Modifier.fillMaxWidth().padding(horizontal = 24.dp) else Modifier) {
                                UserIdentityHeader(
                                    avatar = authorAvatar,
                                    primaryName = listing.title,
                                    secondaryName = authorName,
                                    imageKey = listing.coverImage,
                                    avatarShape = RoundedCornerShape(8.dp),
                                    avatarBorder = BorderStroke(
                                        1.dp,
                                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.22f)
                                    ),
                                    onAvatarClick = onOpenAuthor
                                )
                                AuthorFollowAction(
                                    visible = !ownAuthor,
                                    profile = authorFollow,
                                    pending = followPending.value,
                                    onRequestLogin = onRequestFollowLogin
                                )
                            }
                            // On tablets the pager is capped at 448dp wide. The same cap is used
                            // on the action row, the section tabs and the divider, so they line
                            // up.
                            WideHorizontalPager(
                                state = pagerState,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 12.dp)
                                    .then(if (tabletDetail) Modifier.widthIn(max = 448.dp) else Modifier),
                                reverseDragDirection = true
                            ) { page ->
                                if (page == 0) {
                                    Box {
                                        AppPosterImage(
                                            imageKey = listing.coverImage,
                                            title = listing.title,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .aspectRatio(1f)
                                                .clickable(
                                                    interactionSource = remember { MutableInteractionSource() },
                                                    indication = null,
                                                    role = Role.Button
                                                ) {
                                                    // The cover opens fullscreen at index 0, matching
                                                    // its pager page number.
                                                    fullscreenMediaIndex.value = 0
                                                },
                                            shape = AppCorners.card,
                                            contentScale = ContentScale.Crop
                                        )
                                        // The badge sits over the top-end corner of the square
                                        // cover, with 11dp of inset.
                                        WorkCardFovBadge(
                                            listing = listing,
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .padding(11.dp),
                                            compact = true
                                        )
                                    }
                                } else {
                                    // Page 0 is always the cover, so media pages are shifted by
                                    // one. With 3 media assets the pager has 4 pages, and page 2
                                    // shows detailMedia[1]. mediaCount must not exceed
                                    // detailMedia.size, or the next line indexes past the end of
                                    // the list.
                                    val mediaIndex = page - 1
                                    val media = detailMedia[mediaIndex]
                                    val mediaUrl = media.url
                                    // The request is built from the application context, so the
                                    // remembered request holds no reference to the activity
                                    // context.
                                    val appContext = context.applicationContext
                                    // This is the full screen width in pixels, not the pager
                                    // width. For example, 360dp at density 3 gives 1080px. It also
                                    // serves as a remember key, so a rotation rebuilds the request
                                    // and resets the video ratio.
                                    val containerWidthPx = with(LocalDensity.current) {
                                        LocalConfiguration.current.screenWidthDp.dp.roundToPx()
                                    }
                                    // The ratio cache is keyed by the asset id and falls back to
                                    // the URL when the id is blank. Two assets with blank ids and
                                    // the same URL therefore share one cached ratio.
                                    val mediaRatioKey = media.id.ifBlank { mediaUrl }
                                    // The video ratio starts square and is reset whenever the URL
                                    // or container width changes. It only moves once the player
                                    // reports a cover ratio.
                                    val videoRatio = remember(mediaUrl, containerWidthPx) {
                                        mutableFloatStateOf(1f)
                                    }
                                    val isVideoMedia = media.category == AppMediaCategory.VIDEO
                                    // The request is rebuilt whenever one of these keys changes.
                                    // Its success callback only records a ratio for non-video
                                    // media. The ratio is stored in the shared mediaRatios map
                                    // under mediaRatioKey, so it outlives this page's composition.
                                    // If resolveSingleAspectSize returns null, nothing is stored
                                    // and the page keeps the 1f default.
                                    val mediaImageRequest = remember(appContext, mediaRatios, mediaScope, mediaUrl, isVideoMedia, videoRatio.floatValue, containerWidthPx) {
                                        loadingImageRequest(appContext, mediaUrl) {
                                            target(
                                                onSuccess = { image ->
                                                    val size = resolveSingleAspectSize(
                                                        image = image,
                                                        availableWidth = containerWidthPx,
                                                        maxHeight = 560,
                                                        imageKind = DecodedImageKind.PICTURE
                                                    )
                                                    if (size != null) launchMediaRatioUpdate(
                                                        scope = mediaScope,
                                                        ratios = mediaRatios,
                                                        key = mediaRatioKey,
                                                        ratio = singleAspectRatio(
                                                            sourceWidth = size.sourceWidth,
                                                            sourceHeight = size.sourceHeight,
                                                            size = size
                                                        )
                                                    )
                                                }
                                            )
                                        }
                                    }
                                    // Images use the cached ratio and show as a square (1f) until
                                    // their first successful load has recorded one.
                                    val mediaRatio = if (isVideoMedia) {
                                        videoRatio.floatValue
                                    } else {
                                        mediaRatios[mediaRatioKey] ?: 1f
                                    }
                                    Box {
                                        if (isVideoMedia) {
                                            // Reported cover ratios are clamped to 0.56..1.8. A
                                            // 16:9 cover (1.78) and a 9:16 cover (0.5625) pass
                                            // through unchanged. A 2.35 ratio becomes 1.8 and a
                                            // 0.5 ratio becomes 0.56. This keeps extreme videos
                                            // from collapsing or towering over the header.
                                            AppVideoPlayer(
                                                url = mediaUrl,
                                                modifier = Modifier.fillMaxWidth().aspectRatio(mediaRatio),
                                                cover = true,
                                                showControls = false,
                                                muted = true,
                                                startAutoplayWhenReady = true,
                                                fillMax = true,
                                                animationEnabled = false,
                                                onCoverAspectRatio = { ratio ->
                                                    videoRatio.floatValue = ratio.coerceIn(0.56f, 1.8f)
                                                }
                                            )
                                        } else {
                                            SubcomposeAsyncImage(
                                                model = mediaImageRequest,
                                                contentDescription = "${listing.title} 作品图片",
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .aspectRatio(mediaRatio)
                                                    .clip(AppCorners.card),
                                                contentScale = ContentScale.Fit
                                            ) {
                                                // While loading or after an error, a fixed 16:10 box
                                                // is drawn inside the mediaRatio-sized slot. The
                                                // loaded image itself is drawn with Fit, so it is
                                                // never cropped.
                                                when (painter.state.collectAsState().value) {
                                                    is AsyncImagePainter.State.Loading -> {
                                                        Box(
                                                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 10f),
                                                            contentAlignment = Alignment.Center
                                                        ) {
                                                            CircularProgressIndicator(strokeWidth = 2.dp)
                                                        }
                                                    }
                                                    is AsyncImagePainter.State.Error -> {
                                                        Box(
                                                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 10f),
                                                            contentAlignment = Alignment.Center
                                                        ) {
                                                            Text(
                                                                text = "图片加载失败",
                                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                                fontSize = 13.sp
                                                            )
                                                        }
                                                    }
                                                    else -> {
                                                        SubcomposeAsyncImageContent(modifier = Modifier)
                                                    }
                                                }
                                            }
                                        }
                                        // The badge is drawn on images and the cover but never
                                        // over a video.
                                        if (!isVideoMedia) {
                                            WorkCardFovBadge(
                                                listing = listing,
                                                modifier = Modifier
                                                    .align(Alignment.TopEnd)
                                                    .padding(11.dp),
                                                compact = true
                                            )
                                        }
                                    }
                                }
                            }
                            // The indicator shares pagerState, so it follows both swipes and page
                            // count changes.
                            RecordCarouselIndicator(pagerState = pagerState)
                            Row(
                                modifier = if (tabletDetail) Modifier
                                    .fillMaxWidth()
                                    .widthIn(max = 448.dp)
                                    .padding(top = 14.dp) else Modifier
                                    .padding(start = 16.dp, top = 14.dp, end = 16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon, its tint and its content description all follow
                                // favorited, so screen readers announce the action the tap will
                                // perform.
                                IconButton(onClick = onFavorite) {
                                    Icon(
                                        imageVector = if (favorited) AppSymbols.favoriteFilled else AppSymbols.favoriteOutline,
                                        contentDescription = if (favorited) {
                                            "取消收藏"
                                        } else {
                                            "收藏"
                                        },
                                        tint = if (favorited) AppColors.Gold else MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                                // The subtitle falls back to the category name when the listing
                                // has none.
                                Text(
                                    listing.subtitle.ifBlank { listing.categoryName },
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 15.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Voting is hidden for listings with an offline reason. Elsewhere
                                // it is shown but disabled until the user is logged in and the
                                // current selection is known.
                                if (listing.storeOfflineReason == null) {
                                    WorkVoteControls(
                                        vote = workVote,
                                        enabled = loggedIn && selectionKnown,
                                        onVote = castVote,
                                        modifier = Modifier.padding(horizontal = 8.dp)
                                    )
                                }
                                // The run action is clickable only when logged in. Logged-out
                                // users see the lock icon and the login label, and tapping does
                                // nothing here.
                                Row(
                                    modifier = Modifier
                                        .padding(end = 18.dp)
                                        .clip(AppCorners.control)
                                        .then(if (loggedIn) Modifier.clickable(onClick = onRun) else Modifier)
                                        .height(38.dp)
                                        .padding(horizontal = 13.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // The icon and the label below pick their branch with the same
                                    // conditions in the same order, so they always describe the
                                    // same state. Reordering one without the other would pair, for
                                    // example, a play icon with a download label.
                                    Icon(
                                        when {
                                            !loggedIn -> AppSymbols.lock
                                            listing.downloadUrl.isNotBlank() -> AppSymbols.download
                                            isOnlineReady(canPlayOnline, apkDownloadAvailable) -> AppSymbols.play
                                            else -> AppSymbols.dateRange
                                        },
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.primary,
                                        modifier = Modifier.size(14.dp)
                                    )
                                    Text(
                                        when {
                                            !loggedIn -> "登录后可运行"
                                            listing.downloadUrl.isNotBlank() -> "立即下载"
                                            isOnlineReady(canPlayOnline, apkDownloadAvailable) -> "我们线上见"
                                            else -> listing.availabilityLabel
                                        },
                                        color = MaterialTheme.colorScheme.primary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The outlined download button appears only when every branch
                                    // above fell through to availabilityLabel, the work offers its APK and the user is
                                    // logged in. It is an extra path beside the label, never a
                                    // replacement for the direct download or online-play actions.
                                    if (loggedIn && bothActionsUnavailable && apkDownloadAvailable &&
                                        listing.downloadUrl.isBlank() && !isOnlineReady(canPlayOnline, apkDownloadAvailable)
                                    ) {
                                        Spacer(Modifier.width(10.dp))
                                        Button(
                                            onClick = {
                                                if (apkDownloadBusy.value) {
                                                    // Taps that land before recomposition has applied
                                                    // enabled = false are ignored here, so only one
                                                    // download runs at a time.
                                                    return@Button
                                                }
                                                apkDownloadBusy.value = true
                                                apkDownloadScope.launch {
                                                    vm.downloadCurrentApk(context, listing, detail, availability)
                                                    // The busy flag is cleared once downloadCurrentApk
                                                    // returns, which re-enables the button and swaps the
                                                    // spinner back to the download icon.
                                                    apkDownloadBusy.value = false
                                                }
                                            },
                                            modifier = Modifier.height(28.dp),
                                            enabled = !apkDownloadBusy.value,
                                            contentPadding = PaddingValues(
                                                horizontal = 10.dp,
                                                vertical = 0.dp
                                            ),
                                            shape = AppCorners.control,
                                            border = BorderStroke(
                                                1.dp,
                                                MaterialTheme.colorScheme.primary.copy(alpha = 0.72f)
                                            ),
                                            colors = ButtonDefaults.outlinedButtonColors(
                                                contentColor = MaterialTheme.colorScheme.primary
                                            )
                                        ) {
                                            if (apkDownloadBusy.value) {
                                                CircularProgressIndicator(
                                                    modifier = Modifier.size(14.dp),
                                                    strokeWidth = 2.dp,
                                                    color = MaterialTheme.colorScheme.primary
                                                )
                                                Spacer(Modifier.width(6.dp))
                                            } else {
                                                Icon(
                                                    AppSymbols.download,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(14.dp)
                                                )
                                                Spacer(Modifier.width(5.dp))
                                            }
                                            Text(
                                                apkDownloadLabel,
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                maxLines = 1,
                                                softWrap = false,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                }
                            }
                            Box(Modifier.padding(horizontal = 16.dp)) { WorkHonors(listing.id) }
                            WorkDetailBanner(listing.id, true)
                            // On tablets the section tabs share the width equally. On phones each
                            // tab is a fixed 62dp and the row scrolls horizontally, so any number
                            // of sections fits.
                            Row(
                                modifier = if (tabletDetail) Modifier
                                    .fillMaxWidth()
                                    .widthIn(max = 448.dp)
                                    .padding(top = 16.dp) else Modifier
                                    .horizontalScroll(rememberScrollState())
                                    .padding(start = 18.dp, top = 16.dp, end = 18.dp),
                                horizontalArrangement = if (tabletDetail) {
                                    Arrangement.spacedBy(16.dp)
                                } else {
                                    Arrangement.spacedBy(24.dp)
                                }
                            ) {
                                // selectedDetailSection holds an index into detailSections, and
                                // tapping a tab writes that index.
                                detailSections.forEachIndexed { index, item ->
                                    val selected = selectedDetailSection.value == index
                                    Column(
                                        modifier = if (tabletDetail) Modifier
                                            .weight(1f)
                                            .height(40.dp)
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                                role = Role.Button
                                            ) { selectedDetailSection.value = index } else Modifier
                                            .width(62.dp)
                                            .height(40.dp)
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                                role = Role.Button
                                            ) { selectedDetailSection.value = index },
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.Center
                                    ) {
                                        Text(
                                            item.first,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            color = if (selected) {
                                                MaterialTheme.colorScheme.primary
                                            } else {
                                                MaterialTheme.colorScheme.onSurface
                                            },
                                            fontSize = 17.sp,
                                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                                        )
                                        Spacer(Modifier.height(6.dp))
                                        // The unselected underline is transparent rather than
                                        // removed, so selecting a tab does not shift the text
                                        // height.
                                        Box(
                                            Modifier
                                                .width(24.dp)
                                                .height(3.dp)
                                                .clip(AppCorners.pill)
                                                .background(
                                                    if (selected) {
                                                        MaterialTheme.colorScheme.primary
                                                    } else {
                                                        Color.Transparent
                                                    }
                                                )
                                        )
                                    }
                                }
                            }
                            HorizontalDivider(
                                modifier = if (tabletDetail) Modifier
                                    .fillMaxWidth()
                                    .widthIn(max = 448.dp) else Modifier.fillMaxWidth(),
                                thickness = 0.5.dp,
                                color = MaterialTheme.colorScheme.outlineVariant
                            )
                            // The "评论" section has no card. Its header is drawn after the spacer
                            // below, and the comment rows come from WorkCommentList itself.
                            if (activeDetailSection.first == "评论") {
                                Unit
                            } else if (activeDetailSection.first == "更新") {
                                // The work's update timeline; a post opened from it shows on the work's board (update posts).
                                Box(Modifier.padding(horizontal = 16.dp)) {
                                    WorkUpdates(vm, listing.id, detail?.versions ?: emptyList(), listing.authorId, onRequestLogin) {
                                        onOpenCommunity(CommunityPostType.UPDATE)
                                        vm.openCommunityPost(it)
                                    }
                                }
                            } else {
                                // Only the "简介" card is tappable. A tap anywhere on it toggles the
                                // collapsed state, and the other sections pass a null click
                                // handler.
                                easyCard(onClick = if (activeDetailSection.first == "简介") {
                                    { informationExpanded.value = !informationExpanded.value }
                                } else {
                                    null
                                }) {
                                    if (activeDetailSection.first == "简介") {
                                        MobileMarkdownText(
                                            markdown = activeDetailContent,
                                            modifier = Modifier.fillMaxWidth(),
                                            onOpenCommunity = onOpenCommunity,
                                            style = AppMarkdownStyle(
                                                baseSize = 14.sp,
                                                h1Size = 17.sp,
                                                h2Size = 15.sp,
                                                h1Weight = FontWeight.Normal,
                                                h2Weight = FontWeight.Normal,
                                                lineHeight = 20.sp,
                                                collapsed = !informationExpanded.value,
                                                collapsedMaxLines = 5
                                            )
                                        )
                                        // The "展开" hint is only a visual cue; the card's own click
                                        // does the expanding. The hint is hidden once the text is
                                        // expanded, because tapping the card again collapses it.
                                        if (!informationExpanded.value) {
                                            Text(
                                                "展开",
                                                modifier = Modifier
                                                    .align(Alignment.End)
                                                    .padding(top = 4.dp),
                                                color = MaterialTheme.colorScheme.primary,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.SemiBold
                                            )
                                        }
                                    } else if (shouldRenderDetailMarkdown(
                                            isSpanoramaSection = activeDetailSection.first == "全景",
                                            markdown = activeDetailContent
                                        )
                                    ) {
                                        MobileMarkdownText(
                                            markdown = activeDetailContent,
                                            modifier = Modifier.fillMaxWidth(),
                                            onOpenCommunity = onOpenCommunity,
                                            style = DetailMarkdownStyle
                                        )
                                    } else {
                                        // This placeholder is reached when
                                        // shouldRenderDetailMarkdown rejects the content. The "全景"
                                        // section gets its own empty text, and every other section
                                        // gets the generic one.
                                        Text(
                                            text = if (activeDetailSection.first == "全景") {
                                                "暂无全景图或视频"
                                            } else {
                                                "暂无内容"
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                            color = MaterialTheme.colorScheme.primary,
                                            fontSize = 13.sp,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                            }
                            // The gap is wider on tablets (16dp against 6dp), where the content is
                            // centred with more surrounding space.
                            Spacer(modifier = Modifier.height(if (tabletDetail) 16.dp else 6.dp))
                            if (activeDetailSection.first == "评论") {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp)
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            text = "评论",
                                            color = MaterialTheme.colorScheme.onSurface,
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Spacer(Modifier.weight(1f))
                                        // Scrolling to the first item before toggling the order
                                        // keeps the user from landing somewhere in the middle of a
                                        // list that has just been reordered.
                                        WorkCommentSortChip(
                                            order = commentOrder,
                                            onToggle = {
                                                detailListState.requestScrollToItem(0)
                                                vm.toggleCommentOrder(listing.id)
                                            }
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        // Toggling "只看作者" flips authorOnly, which is passed to
                                        // WorkCommentList above, so the filter applies to the list
                                        // without a reload.
                                        Surface(
                                            onClick = {
                                                authorOnly.value = !authorOnly.value
                                            },
                                            shape = AppCorners.pill,
                                            color = if (authorOnly.value) {
                                                authorIdentityBackground()
                                            } else {
                                                Color.Transparent
                                            },
                                            border = BorderStroke(
                                                1.dp,
                                                if (authorOnly.value) {
                                                    authorIdentityForeground().copy(alpha = 0.52f)
                                                } else {
                                                    MaterialTheme.colorScheme.outlineVariant
                                                }
                                            )
                                        ) {
                                            Row(
                                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Icon(
                                                    AppSymbols.person,
                                                    contentDescription = null,
                                                    tint = if (authorOnly.value) {
                                                        authorIdentityForeground()
                                                    } else {
                                                        MaterialTheme.colorScheme.onSurfaceVariant
                                                    },
                                                    modifier = Modifier.size(14.dp)
                                                )
                                                Spacer(Modifier.width(4.dp))
                                                Text(
                                                    text = "只看作者",
                                                    color = if (authorOnly.value) {
                                                        authorIdentityForeground()
                                                    } else {
                                                        MaterialTheme.colorScheme.onSurfaceVariant
                                                    },
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.SemiBold,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis
                                                )
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(16.dp))
                                }
                            }
                        }
                    },
                    listState = detailListState,
                    order = commentOrder
                )
                // The composer also stays up while a draft is open, so leaving the "评论" section
                // does not hide text that is still being written.
                if (commentsVisible.value || commentDraft.open) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.background)
                    ) {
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
