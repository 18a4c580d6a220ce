/*
 * Builds the store preview page for one listing and the author avatar with its follow badge, and
 * ends with pure predicates that turn fullscreen, scroll and interactivity flags into booleans.
 * homeStoreStorePreviewPage keeps two local flags, one for the actions sheet and one for the share
 * dialog. The preview and the sheet get callbacks that set these flags. The sheet and the dialog
 * are drawn after the main Box only while their flag is set. A share request from either entry
 * point calls onRequestLogin instead of opening the dialog when the user is not logged in.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing

/**
 * Hosts one listing's preview, and most parameters are passed straight through to
 * RecommendationPreview. previewInteractive defaults to showFullscreenLayer, so a caller that
 * hides the fullscreen layer also gets a non-interactive preview unless it sets the flag
 * explicitly.
 */
@Composable
fun homeStoreStorePreviewPage(
    listing: AppListing,
    loggedIn: Boolean,
    onLinkCopied: () -> Unit,
    onRequestLogin: () -> Unit,
    sessionId: Long,
    sidePadding: Dp,
    topInset: Dp = 0.dp,
    tapToFullscreenEnabled: Boolean = true,
    showFullscreenLayer: Boolean = true,
    previewInteractive: Boolean = showFullscreenLayer,
    liked: Boolean?,
    favorited: Boolean?,
    followed: Boolean?,
    commentEnabled: Boolean,
    isOwnWork: Boolean,
    onLike: () -> Unit,
    onFavorite: () -> Unit,
    onComment: () -> Unit,
    onOpenDetail: () -> Unit,
    onOpenAuthor: () -> Unit,
    onToggleFollow: () -> Unit,
    onPlay: () -> Unit,
    onReport: () -> Unit,
    onBack: (() -> Unit)? = null,
    headerOverlay: RecommendationHeaderOverlay? = null,
    tags: List<String> = emptyList(),
    onDirt: () -> Unit,
    onVideoLike: () -> Unit
) {
    // Both flags are keyed on listing.id, so moving to another listing starts with the share
    // dialog and the actions sheet closed.
    var shareOpen by remember(listing.id) { mutableStateOf(false) }
    var actionsOpen by remember(listing.id) { mutableStateOf(false) }
    // Turning tap-to-fullscreen off closes the actions sheet, but the share dialog is left as it
    // is.
    LaunchedEffect(tapToFullscreenEnabled) {
        if (!tapToFullscreenEnabled) actionsOpen = false
    }
    // A positive topInset is used as given. Zero or a negative value falls back to the status bar
    // height plus 56dp, so a 24dp status bar gives 80dp.
    val topPadding = if (topInset > 0.dp) topInset else WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 56.dp
    // The tap layer is offered only when the fullscreen layer is enabled and neither the actions
    // sheet nor the share dialog is open.
    val showTapLayer = showFullscreenLayer && !actionsOpen && !shareOpen

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        RecommendationPreview(
            listing = listing,
            topPadding = topPadding,
            sidePadding = sidePadding,
            showTapLayer = showTapLayer,
            previewInteractive = previewInteractive,
            tapToFullscreenEnabled = tapToFullscreenEnabled,
            liked = liked,
            favorited = favorited,
            followed = followed,
            commentEnabled = commentEnabled,
            sessionId = sessionId,
            onLike = onLike,
            onFavorite = onFavorite,
            onComment = onComment,
            onShare = { if (loggedIn) shareOpen = true else onRequestLogin() },
            onOpenDetail = onOpenDetail,
            onOpenAuthor = onOpenAuthor,
            onToggleFollow = onToggleFollow,
            onPlay = onPlay,
            onOpenActions = { actionsOpen = true },
            headerOverlay = headerOverlay,
            tags = tags,
            onDirt = onDirt,
            onVideoLike = onVideoLike
        )
        // The back button appears only when onBack is supplied. It is declared after the preview
        // in the Box, so it draws on top of it, below the status bar.
        onBack?.let {
            IconButton(
                onClick = it,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 12.dp, top = 4.dp)
                    .size(48.dp)
            ) {
                Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回")
            }
        }
    }
    // Both sheet actions close the sheet before doing anything else. Reporting your own work shows
    // a toast instead of calling onReport.
    if (actionsOpen) {
        RecommendationActionsSheet(
            onDismiss = { actionsOpen = false },
            onShare = {
                actionsOpen = false
                if (loggedIn) shareOpen = true else onRequestLogin()
            },
            onReport = {
                actionsOpen = false
                if (!isOwnWork) onReport() else showToast("这是你自己的作品，可前往创作者中心管理")
            }
        )
    }
    // loggedIn is checked again here, so the dialog stays hidden whenever the user is not logged
    // in, even if shareOpen is true.
    if (shareOpen && loggedIn) {
        WorkShareDialog(
            listing = listing,
            onDismiss = { shareOpen = false },
            onLinkCopied = onLinkCopied
        )
    }
}

/**
 * 作者头像与关注按钮（「+」未关注 / 「✓」已关注），关注按钮位于头像正下方。
 * [showFollowButton] 为 false 时隐藏关注按钮，点击头像区域仍调用 [onOpenAuthor]。
 */
@Composable
fun homeStoreAuthorFollowButton(
    avatarUrl: String,
    authorName: String,
    followed: Boolean,
    showFollowButton: Boolean,
    onOpenAuthor: () -> Unit,
    onToggleFollow: () -> Unit
) {
    // This source is passed to clickable with a null indication, so tapping the avatar area shows
    // no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The 58x66dp box is taller than the 54dp avatar, which sits at the top. The 24dp badge is
    // bottom-aligned and spans 42dp to 66dp, so it overlaps the avatar's lower edge by 12dp.
    Box(
        modifier = Modifier
            .size(width = 58.dp, height = 66.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onOpenAuthor
            ),
        contentAlignment = Alignment.TopCenter
    ) {
        Surface(
            modifier = Modifier.size(54.dp),
            shape = CircleShape,
            color = Color.Transparent,
            border = BorderStroke(2.dp, Color.White)
        ) {
            // A blank or whitespace-only URL falls back to the default avatar. A blank author name
            // falls back to a generic content description.
            if (avatarUrl.isNotBlank()) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = authorName.ifBlank { "作者头像" },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                DefaultUserAvatar(modifier = Modifier.fillMaxSize(), contentDescription = authorName.ifBlank { "作者默认头像" })
            }
        }
        if (showFollowButton) {
            // The badge's Surface handles its own clicks with onToggleFollow, separately from the
            // onOpenAuthor click on the surrounding box. Its colors are picked from
            // FollowButtonColors according to followed.
            Surface(
                onClick = onToggleFollow,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .size(24.dp)
                    .semantics { contentDescription = if (followed) "已关注" else "关注作者" },
                shape = CircleShape,
                color = FollowButtonColors.background(followed),
                contentColor = FollowButtonColors.content(followed),
                border = BorderStroke(2.dp, Color.Black.copy(alpha = 0.25f))
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The plus is drawn on a canvas; the check uses the material icon.
                    if (followed) {
                        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(15.dp))
                    } else {
                        homeStoreCenteredFollowPlus(Modifier.size(15.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws the plus in LocalContentColor, so it takes the badge Surface's contentColor. Each arm
 * reaches 34% of the smaller side out from the centre. In a 15dp box that is about 5.1dp each way,
 * or 10.2dp across, drawn with a 1.8dp round-capped stroke.
 */
@Composable
fun homeStoreCenteredFollowPlus(modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    val density = LocalDensity.current
    Canvas(modifier = modifier) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val arm = size.minDimension * 0.34f
        val stroke = with(density) { 1.8.dp.toPx() }
        drawLine(color, start = Offset(center.x - arm, center.y), end = Offset(center.x + arm, center.y), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, start = Offset(center.x, center.y - arm), end = Offset(center.x, center.y + arm), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

/**
 * Swiping between hosts is allowed only when not in fullscreen.
 */
internal fun shouldEnableRuntimeHostSwipe(fullscreen: Boolean): Boolean = !fullscreen

/**
 * Returns true only for the page the pager has settled on, while no scroll is running and the
 * content is not a local preview. For example, page 3 with settledPage 3 returns false while a
 * scroll is still in progress.
 */
fun shouldRunImmersivePage(page: Int, settledPage: Int, isScrollInProgress: Boolean, localPreviewContent: Boolean): Boolean =
    !localPreviewContent && !isScrollInProgress && page == settledPage

/**
 * The layer requires tap-to-fullscreen to be enabled and the page not already in fullscreen. Given
 * that, it shows when the runtime is not interactive, or on a tablet in landscape even if it is.
 * Interactive content on a phone returns false, while the same content on a tablet in landscape
 * returns true.
 */
internal fun shouldShowStoreTapToFullscreenLayer(
    fullscreen: Boolean,
    runtimeInteractive: Boolean,
    tabletLandscape: Boolean = false,
    tapToFullscreenEnabled: Boolean = true
): Boolean =
    tapToFullscreenEnabled && !fullscreen && (!runtimeInteractive || tabletLandscape)
