package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AppArtwork(
            listing.title,
            listing.categoryName,
            listing.categoryCode,
            listing.coverUrl.ifBlank { listing.iconUrl },
            Modifier.fillMaxSize().padding(top = topPadding),
            cornerRadius = 0.dp,
        )
        if (showTapLayer) {
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(enabled = previewInteractive && tapToFullscreenEnabled) {
                        headerOverlay?.pulse()
                        onPlay()
                    },
            )
        }
        Column(
            Modifier.align(Alignment.BottomEnd).padding(end = sidePadding, bottom = 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            homeStoreAuthorFollowButton(
                avatarUrl = listing.authorAvatarUrl,
                authorName = listing.authorName,
                followed = followed == true,
                showFollowButton = true,
                onOpenAuthor = onOpenAuthor,
                onToggleFollow = onToggleFollow,
            )
            RecommendationReaction(RecommendationSocialIcons.gold, RecommendationSocialIcons.goldSelected, "点金", listing.likes, liked, AppPalette.accent, 56.dp, onLike)
            RecommendationReaction(RecommendationSocialIcons.dirt, RecommendationSocialIcons.dirtSelected, "点屎", 0L, null, AppPalette.accent, 56.dp, onDirt)
            RecommendationReaction(RecommendationSocialIcons.favorite, RecommendationSocialIcons.favoriteSelected, "收藏", listing.favorites, favorited, AppPalette.accent, 56.dp, onFavorite)
            RecommendationReaction(RecommendationSocialIcons.comment, RecommendationSocialIcons.comment, "评论", listing.commentCount, null, AppPalette.accent, 56.dp, onComment, enabled = commentEnabled)
            RecommendationReaction(Icons.Default.Share, Icons.Default.Share, "分享", 0L, null, AppPalette.accent, 56.dp, onShare)
            RecommendationReaction(Icons.Default.MoreHoriz, Icons.Default.MoreHoriz, "更多", 0L, null, AppPalette.accent, 56.dp, onOpenActions)
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
                .padding(start = sidePadding, end = 88.dp, bottom = 24.dp, top = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("@${listing.authorName}", color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onOpenAuthor))
            Text(
                listing.title,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(onClick = onOpenDetail),
            )
            if (listing.summary.isNotBlank()) {
                Text(listing.summary, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (tags.isNotEmpty()) {
                Text(tags.joinToString(" ") { "#$it" }, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            }
        }
    }
}
