/*
 * Lays out one full-page work of the home feed as layers in a black BoxWithConstraints, each later
 * child drawn above the earlier ones. The layers are the artwork, an optional looping video with
 * its mute button, an optional full-size tap layer, the right-hand column with share and the
 * actions sheet, and a gradient footer. The page remembers the overlay interactions, a fade value
 * and two measured heights, and passes them into RecommendationPreviewFooter. The helpers below
 * build the author and title block, the stacked footer, the side-by-side social row, the launch
 * bar and the social row's fade rules.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing

/**
 * One full-page work preview of the home feed: the work's artwork, the author with the follow
 * button and the reaction column on the right, the title and summary at the bottom. A tap on the
 * artwork runs the work (when the tap layer is shown), the title opens its detail page.
 */
@Composable
fun RecommendationPreview(
    listing: AppListing,
    topPadding: Dp,
    sidePadding: Dp,
    showTapLayer: Boolean,
    previewInteractive: Boolean,
    tapToFullscreenEnabled: Boolean,
    liked: Boolean?,
    favorited: Boolean?,
    followed: Boolean?,
    commentEnabled: Boolean,
    sessionId: Long,
    onLike: () -> Unit,
    onFavorite: () -> Unit,
    onComment: () -> Unit,
    onShare: () -> Unit,
    onOpenDetail: () -> Unit,
    onOpenAuthor: () -> Unit,
    onToggleFollow: () -> Unit,
    onPlay: () -> Unit,
    onOpenActions: () -> Unit,
    headerOverlay: RecommendationHeaderOverlay?,
    tags: List<String>,
    onDirt: () -> Unit,
    onVideoLike: () -> Unit,
) {
    val comments = LocalRecommendationComments.current
    val density = LocalDensity.current
    // These are remembered so they survive recomposition and are shared with the footer.
    // socialAlpha starts at 1f, which counts as fully shown in activateRecommendationOverlay and
    // gives the full 0.35 from recommendationScrimAlpha, and both heights start at 0.dp.
    val interactions = remember { RecommendationOverlayInteractions() }
    val socialAlpha = remember { Animatable(1f) }
    val measuredSocialHeight = remember { mutableStateOf(0.dp) }
    val measuredLaunchHeight = remember { mutableStateOf(0.dp) }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // The page is side by side only when it is wider than tall: 800x400 dp gives true, while a
        // square page gives false because the test is strict.
        val sideBySide = maxWidth > maxHeight
        // The artwork sits under the top padding and falls back to the icon when the work has no
        // cover, and the video below uses the same fallback for its poster.
        AppArtwork(
            listing.title,
            listing.categoryName,
            listing.categoryCode,
            listing.coverUrl.ifBlank { listing.iconUrl },
            Modifier.fillMaxSize().padding(top = topPadding),
            cornerRadius = 0.dp,
        )
        // A work with a video plays it over the artwork, muted or not as the feed's shared audio
        // state says; the button on the right switches it.
        val videoUrl = listing.videoUrl
        if (videoUrl.isNotBlank()) {
            // The state is keyed on the work id and the url, so a new work or video gets a fresh
            // state while recompositions keep the current one. The DisposableEffect is keyed on
            // that state, so it is disposed whenever the state is replaced or the page leaves
            // composition.
            val videoState = remember(listing.id, videoUrl) { RecommendationVideoState(listing.id to videoUrl) }
            DisposableEffect(videoState) { VideoStateDisposable(videoState) }
            // The video plays automatically only while the preview is interactive, loops without
            // controls and reports its size to the state through updateRatio.
            PlatformVideoPlayer(
                Modifier.fillMaxSize().padding(top = topPadding), videoUrl, listing.coverUrl.ifBlank { listing.iconUrl },
                listing.title, autoPlay = previewInteractive, muted = videoState.muted, repeat = true, showControls = false,
                fillCrop = false, showOverlays = false, onVideoSizeChanged = videoState::updateRatio,
                playbackProgress = videoState.progress, useCachingMediaSource = true,
            )
            // The button is declared after the player so it draws on top. It sits 8dp below the
            // top padding and flips videoState.muted, which the player's muted argument reads.
            IconButton(
                onClick = { videoState.muted = !videoState.muted },
                modifier = Modifier.align(Alignment.TopEnd).padding(top = topPadding + 8.dp, end = sidePadding),
            ) { MuteStateIcon(videoState)() }
        }
        // This layer covers the artwork and the video but comes before the two columns, so their
        // controls stay above it. It reacts only when the preview is interactive and
        // tap-to-fullscreen is on.
        if (showTapLayer) {
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(enabled = previewInteractive && tapToFullscreenEnabled) {
                        // The header overlay is optional; when it is present it is pulsed before
                        // onPlay, the same pulse each header tab gives on a tap.
                        headerOverlay?.pulse()
                        onPlay()
                    },
            )
        }
        // Share and the actions sheet stay on the right; the footer holds everything else.
        Column(
            Modifier.align(Alignment.CenterEnd).padding(end = sidePadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            RecommendationReaction(Icons.Default.Share, Icons.Default.Share, "分享", 0L, null, AppPalette.accent, 56.dp, onShare)
            RecommendationReaction(Icons.Default.MoreHoriz, Icons.Default.MoreHoriz, "更多", 0L, null, AppPalette.accent, 56.dp, onOpenActions)
        }
        // The gradient runs from transparent to 60% black behind the footer text, and the 24dp top
        // padding gives it room to fade in above the first line.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
                .padding(start = sidePadding, end = sidePadding, bottom = 16.dp, top = 24.dp),
        ) {
            // RecommendationPreviewFooter returns a composable that is invoked at once.
            // canFollowAuthor is fixed to true here, and the footer's taps follow
            // previewInteractive.
            RecommendationPreviewFooter(
                sideBySide = sideBySide, comments = comments, listing = listing, liked = liked,
                favorited = favorited, followedAuthor = followed, canFollowAuthor = true,
                commentCount = listing.commentCount, tapEnabled = previewInteractive, onLike = onLike, onDirt = onDirt,
                onFavorite = onFavorite, onComment = onComment, onOpenAuthor = onOpenAuthor,
                onToggleFollow = onToggleFollow, onOpenDetail = onOpenDetail, onPlay = onPlay,
                interactions = interactions, socialAlpha = socialAlpha, density = density,
                measuredSocialHeight = measuredSocialHeight, onShare = onShare, measuredLaunchHeight = measuredLaunchHeight,
            )()
            if (tags.isNotEmpty()) {
                // Each tag gets a leading # and the tags are joined by spaces, so ["puzzle", "2p"]
                // shows "#puzzle #2p". An empty tag list adds no row.
                Text(tags.joinToString(" ") { "#$it" }, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            }
        }
    }
}

/** Whether the work can run here: a mobile runtime and a play address. */
private fun AppListing.recommendationCanPlay(): Boolean = supportsMobileRuntime() && playUrl.isNotBlank()

/** The author with the follow button, the title opening the detail page and the summary. */
@Composable
private fun RecommendationAuthorTitle(
    listing: AppListing,
    followedAuthor: Boolean?,
    canFollowAuthor: Boolean,
    onAuthor: () -> Unit,
    onToggleFollow: () -> Unit,
    onDetails: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Comparing followedAuthor with true turns an unknown null state into not followed.
        homeStoreAuthorFollowButton(
            avatarUrl = listing.authorAvatarUrl,
            authorName = listing.authorName,
            followed = followedAuthor == true,
            showFollowButton = canFollowAuthor,
            onOpenAuthor = onAuthor,
            onToggleFollow = onToggleFollow,
        )
        // The handle opens the author with the same callback that is handed to the follow button.
        Text("@${listing.authorName}", color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onAuthor))
    }
    // The title opens the detail page through onDetails. RecommendationSocialRow passes an empty
    // lambda, so in that row the title is shown but does nothing on tap.
    Text(
        listing.title,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.clickable(onClick = onDetails),
    )
    // A blank summary takes no space at all, rather than leaving an empty line.
    if (listing.summary.isNotBlank()) {
        Text(listing.summary, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The stacked layout's footer: author and title, then the review, favourite and comment controls with the play button. */
@Composable
internal fun ConceptRecommendationFooter(
    listing: AppListing,
    liked: Boolean?,
    favorited: Boolean?,
    followedAuthor: Boolean?,
    canFollowAuthor: Boolean,
    commentCount: Long,
    tapEnabled: Boolean,
    onLike: () -> Unit,
    onDirt: () -> Unit,
    onFavorite: () -> Unit,
    onComment: () -> Unit,
    onAuthor: () -> Unit,
    onToggleFollow: () -> Unit,
    onDetails: () -> Unit,
    onPlay: () -> Unit,
) {
    // The metrics come from rememberDisplayedWorkMetrics for this listing and are handed to
    // ControlsContent together with the review, favourite and comment callbacks.
    val metrics = rememberDisplayedWorkMetrics(listing)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        RecommendationAuthorTitle(listing, followedAuthor, canFollowAuthor, onAuthor, onToggleFollow, onDetails)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // ControlsContent returns a lambda that is invoked with this BoxWithConstraints scope,
            // so it can read the measured width. recommendationCanPlay decides whether the work
            // can run.
            ControlsContent(
                onPlay, tapEnabled, listing, onLike, onDirt, metrics, favorited, onFavorite, commentCount, onComment,
                listing.recommendationCanPlay(),
            )(this)
        }
    }
}

/** The side-by-side layout's social row: author and title, the three social slots and share. */
@Composable
internal fun RecommendationSocialRow(
    listing: AppListing,
    liked: Boolean?,
    favorited: Boolean?,
    followedAuthor: Boolean?,
    canFollowAuthor: Boolean,
    commentCount: Long,
    onLike: () -> Unit,
    onDirt: () -> Unit,
    onFavorite: () -> Unit,
    onComment: () -> Unit,
    onShare: () -> Unit,
    onAuthor: () -> Unit,
    onToggleFollow: () -> Unit,
) {
    val metrics = rememberDisplayedWorkMetrics(listing)
    // The slot builder is made once and then called with an index and a width for each of the
    // three social slots.
    val slot = RecommendationSocialAction(listing, onLike, onDirt, metrics, favorited, onFavorite, commentCount, onComment)
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        RecommendationAuthorTitle(listing, followedAuthor, canFollowAuthor, onAuthor, onToggleFollow) {}
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The row is split into four equal columns, three for the social slots and one for
            // share, so a 360dp row gives each column 90dp.
            val width = maxWidth / 4
            Row(verticalAlignment = Alignment.Top) {
                repeat(3) { index -> slot(index, width) }
                RecommendationReaction(Icons.Default.Share, Icons.Default.Share, "分享", 0L, null, AppPalette.accent, width, onShare)
            }
        }
    }
}

/** The bar under the social row: the title opening the detail page and the play button. */
@Composable
internal fun RecommendationLaunchBar(listing: AppListing, tapEnabled: Boolean, onOpenDetail: () -> Unit, onPlay: () -> Unit) {
    // canPlay needs both a mobile runtime and a non-blank play url, and it also picks the play
    // button's label.
    val canPlay = listing.recommendationCanPlay()
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The title takes all the width the play button leaves, is cut to one line and opens the
        // detail page only while taps are enabled.
        Text(
            listing.title,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).clickable(enabled = tapEnabled, onClick = onOpenDetail),
        )
        RecommendationLaunchBarPlayButton(140f, canPlay, listing, tapEnabled, onPlay, 0f, if (canPlay) "立即开玩" else "资源准备中")()
    }
}

/** A tap on the social row while it is not fully shown only reveals it; once shown, the action runs. */
internal fun activateRecommendationOverlay(alpha: Float, interactions: RecommendationOverlayInteractions, action: () -> Unit) {
    // Anything under 0.999 counts as not yet shown. At 0.5 the tap only pulses the interactions
    // and the action is skipped; at 1.0 the action runs.
    if (alpha < 0.999f) interactions.pulse() else action()
}

/** The social row's scrim follows its fade: none while hidden, 0.35 when fully shown. */
internal fun recommendationScrimAlpha(alpha: Float): Float = 0.35f * alpha.coerceIn(0f, 1f)
