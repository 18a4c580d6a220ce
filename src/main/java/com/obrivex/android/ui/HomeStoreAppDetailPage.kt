package com.obrivex.android.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.platform.WorkHonorRegistry
import com.obrivex.android.platform.workAvailability
import com.obrivex.android.runtime.provideAppRuntime

/**
 * A work's detail page on Home: AppDetailPageContent (HomeStoreAppDetailContent with the first
 * commit's list, WorkDetailCommentListBody: the author box with follow, the media pager, the run,
 * APK and support rows, the sections 更新 / 简介 / 评价 / 攻略, the banner, the information block,
 * the community entry, the comment tabs and threads, and the comment composer) over this page's
 * state. The page loads the work's comments and its author's follow state, shows the share dialog
 * and the fullscreen media viewer the page opens, and tells its caller when a media page is shown
 * fullscreen.
 */
@Composable
internal fun homeStoreAppDetailPage(
    vm: AppViewModel,
    modifier: Modifier,
    listing: AppListing,
    detail: AppDetail?,
    detailLoading: Boolean,
    likeSelected: Boolean,
    favoriteSelected: Boolean,
    reactionBusy: Boolean,
    bullets: List<BulletComment>,
    bulletsLoading: Boolean,
    bulletError: String?,
    isLoggedIn: Boolean,
    onRequestLoginForComment: () -> Unit,
    onRequestLoginForShare: () -> Unit,
    onRequestLoginForFollow: () -> Unit,
    onShareToCommunity: (CommunityPostType) -> Unit,
    onBack: () -> Unit,
    onToggleLike: () -> Unit,
    onToggleFavorite: () -> Unit,
    onLoadBullets: () -> Unit,
    onRefreshBullets: () -> Unit,
    onSubmitBullet: (String, String?, List<String>, List<String>, (Boolean, String?) -> Unit) -> Unit,
    onDeleteBullet: (BulletComment, (Boolean) -> Unit) -> Unit,
    bottomInset: Dp,
    onOpenAuthor: () -> Unit,
    onOpenRun: () -> Unit,
    onFullscreenChanged: (Boolean) -> Unit,
    showReport: Boolean,
    onReport: () -> Unit,
    error: Boolean,
) {
    val work = detail?.listing ?: listing
    val viewerProfile = vm.profile.collectAsState()
    val commentPages = vm.bulletPages.collectAsState()
    val commentOrders = vm.bulletOrders.collectAsState()
    val authorFollows = vm.authorFollowMap.collectAsState()
    val workVote = rememberWorkVote(work.id)
    val availability = work.workAvailability()
    val apkDownloadAvailable = supportsWorkApkDownload() && work.androidDownloadAvailable
    val canPlayOnline = availability.mobileOnline
    // The sections by HomeStoreAppDetailSectionItem's indices: 0 updates, 1 the introduction, 2 reviews, 3 the official guide.
    val detailSections = listOf(
        "更新" to "",
        "简介" to (detail?.detailMd?.ifBlank { null } ?: work.summary),
        "评价" to "",
        "攻略" to "",
    )
    val selectedDetailSection = remember(work.id) { mutableStateOf(1) }
    val activeDetailSection = detailSections[selectedDetailSection.value.coerceIn(detailSections.indices)]
    // The comments follow the sections in the page's list, so their composer is always offered.
    val commentsVisible = remember(work.id) { mutableStateOf(true) }
    val fullscreenMediaIndex = remember(work.id) { mutableStateOf<Int?>(null) }
    val shareDialogOpen = remember(work.id) { mutableStateOf(false) }
    val detailMedia = work.media
    LaunchedEffect(work.id) { onLoadBullets() }
    LaunchedEffect(work.authorId, isLoggedIn) { if (isLoggedIn && work.authorId.isNotBlank()) vm.loadAuthorFollow(work.authorId) }
    // The work honours (competition awards) are read afresh on each page; a failed read keeps the last list.
    LaunchedEffect(work.id) { try { WorkHonorRegistry.accept(provideAppRuntime().api.workHonors()) } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e } }
    LaunchedEffect(fullscreenMediaIndex.value != null) { onFullscreenChanged(fullscreenMediaIndex.value != null) }
    // The comment rows read the view model for likes and their authors' certification.
    CompositionLocalProvider(LocalCommentViewModel provides vm) {
        Surface(modifier, color = MaterialTheme.colorScheme.background) {
            AppDetailPageContent(
                composerBottomInset = bottomInset,
                detailError = error,
                loading = detailLoading,
                onBack = onBack,
                detailMoreMenuOpen = remember(work.id) { mutableStateOf(false) },
                loggedIn = isLoggedIn,
                detailShareDialogOpen = shareDialogOpen,
                onRequestShareLogin = onRequestLoginForShare,
                canReport = showReport,
                onReport = onReport,
                listing = work,
                vm = vm,
                comments = bullets,
                commentsLoading = bulletsLoading,
                commentsError = bulletError,
                onRetryComments = onRefreshBullets,
                commentDraft = rememberWorkCommentDraft(work.id),
                onRequestLogin = onRequestLoginForComment,
                onDeleteComment = onDeleteBullet,
                notificationFocus = null,
                detailListState = rememberLazyListState(),
                commentOrder = commentOrders.value[work.id] ?: WorkCommentOrder.MIXED,
                authorOnly = remember(work.id) { mutableStateOf(false) },
                viewerProfile = viewerProfile,
                commentPages = commentPages,
                mediaCount = detailMedia.size,
                focusedCommentRequest = remember { mutableStateOf(0L) },
                onOpenAuthor = onOpenAuthor,
                authorAvatar = detail?.authorAvatar?.ifBlank { null } ?: work.authorAvatarUrl,
                authorName = detail?.authorNickname?.ifBlank { null } ?: work.authorName,
                ownAuthor = viewerProfile.value?.id == work.authorId,
                authorFollow = authorFollows.value[work.authorId],
                followPending = remember(work.id) { mutableStateOf(false) },
                onRequestFollowLogin = onRequestLoginForFollow,
                detailMedia = detailMedia,
                fullscreenMediaIndex = fullscreenMediaIndex,
                mediaRatios = remember { mutableStateMapOf() },
                mediaScope = rememberCoroutineScope(),
                onFavorite = onToggleFavorite,
                favorited = favoriteSelected,
                selectionKnown = workVote.state != null,
                workVote = workVote,
                castVote = { choice -> if (choice == "GOLD") onToggleLike() else vm.voteWork(work.id, choice) },
                canPlayOnline = canPlayOnline,
                onRun = onOpenRun,
                bothActionsUnavailable = !isOnlineReady(canPlayOnline, apkDownloadAvailable) && work.downloadUrl.isBlank(),
                apkDownloadAvailable = apkDownloadAvailable,
                apkDownloadBusy = remember(work.id) { mutableStateOf(false) },
                apkDownloadLabel = "下载 Android 安装包",
                apkDownloadScope = rememberCoroutineScope(),
                detail = detail,
                availability = availability,
                detailSections = detailSections,
                selectedDetailSection = selectedDetailSection,
                onOpenCommunity = onShareToCommunity,
                activeDetailContent = activeDetailSection.second,
                activeDetailSection = activeDetailSection,
                informationExpanded = remember(work.id) { mutableStateOf(false) },
                detailTags = work.tags.split(',').map(String::trim).filter(String::isNotEmpty),
                competitionTags = remember { mutableStateOf(emptySet()) },
                commentsVisible = commentsVisible,
                onSubmitComment = onSubmitBullet,
                keyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0,
                bottomInset = bottomInset,
            )
        }
    }
    // The menu's share opens the share dialog (signed in); sharing or copying the link counts a share.
    if (shareDialogOpen.value && isLoggedIn) {
        WorkShareDialog(work, { shareDialogOpen.value = false }, vm.workShareRecorder(work.id))
    }
    // The media pager's pages in the fullscreen viewer, from the page tapped.
    fullscreenMediaIndex.value?.let { index ->
        CommunityImageViewerDialog(detailMedia.map { if (it.category == AppMediaCategory.VIDEO) it.posterUrl.ifBlank { work.coverImage } else it.url }, index) {
            fullscreenMediaIndex.value = null
        }
    }
}
