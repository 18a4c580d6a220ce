package com.obrivex.android.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPostSummary

@Composable
fun WorkUpdateNode(
    post: CommunityPostSummary,
    onRead: () -> Unit,
    onLike: () -> Unit = {},
    likeEnabled: Boolean = false,
    onMore: () -> Unit = {},
    onComment: () -> Unit = onRead,
    currentVersion: Boolean = false,
    footerOnly: Boolean = false,
    ownerId: String = "",
    showTimeline: Boolean = true
) {
    val shareAction = rememberCommunityPostShare(post.id, post.title)
    // Footer-only mode uses a taller 44dp minimum row height for the actions.
    val socialActionHeight = if (footerOnly) 44.dp else 32.dp
    val socialAction: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = socialActionHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                SocialLikeAction(post.likedByMe == true, post.likeCount, likeEnabled, "帖子", !footerOnly, onClick = onLike)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                SocialMetricContent(CommunitySocialIcons.comment, post.commentCount, label = "评论", modifier = Modifier.clickable(onClick = onComment).heightIn(min = socialActionHeight), enabled = !footerOnly)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                SocialMetricContent(Icons.Default.Share, post.shareCount, label = "分享帖子", modifier = Modifier.clickable(onClick = shareAction).heightIn(min = socialActionHeight), enabled = !footerOnly)
            }
        }
    }

    // Footer-only mode shows just the author and the social actions, without the card.
    if (footerOnly) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            UpdateAuthor(post, ownerId, authorChipEnabled = true)
            socialAction()
        }
        // Returning here means footer-only mode never builds the card or the timeline.
        return
    }

    val card = @Composable {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
            modifier = Modifier.fillMaxWidth(),
            onClick = onRead
        ) {
            WorkUpdateNodeCard(post, ownerId, socialAction, onMore, currentVersion)
        }
    }
    if (showTimeline) {
        UpdateTimelineItem(post.createdAt) { card() }
    } else {
        card()
    }
}

@Composable
private fun WorkUpdateNodeCard(
    summary: CommunityPostSummary,
    ownerId: String,
    socialAction: @Composable () -> Unit,
    onMore: () -> Unit,
    currentVersion: Boolean
) {
    val density = LocalDensity.current
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        var measuredMoreWidth by remember { mutableStateOf(48.dp) }
        // With images, "更多" floats over the top-right corner, so the text column is padded by the
        // button's measured width plus 8dp to keep text from running under it. Until the first
        // measurement, 48dp is assumed, giving a 56dp inset. Without images the inset is 0.
        val targetMoreInset = if (summary.imageIds.isNotEmpty()) measuredMoreWidth + 8.dp else 0.dp
        // The inset is animated, so a change in the measured width slides the column edge instead
        // of jumping it.
        val moreInset by animateDpAsState(targetValue = targetMoreInset, label = "update_more_inset")
        Box(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(end = moreInset), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (currentVersion) {
                    // The 999dp corner radius rounds the ends fully into a pill.
                    Text("当前版本", style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurface), modifier = Modifier
                        .align(Alignment.Start)
                        .height(18.dp)
                        .wrapContentWidth(Alignment.CenterHorizontally)
                        .background(Color.White.copy(alpha = 0.95f), RoundedCornerShape(999.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(999.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp))
                }
                Text(summary.title, style = MaterialTheme.typography.titleSmall.copy(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The body row appears only for non-blank text and is capped at four lines.
                if (summary.body.isNotBlank()) {
                    Text(summary.body, style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant), maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
                if (summary.imageIds.isNotEmpty()) {
                    // Images are shown in compact form, at most six.
                    CommunityPostImages(summary.imageIds, compact = true, maxImages = 6)
                }
                UpdateAuthor(summary, ownerId, authorChipEnabled = false)
            }
            if (summary.imageIds.isNotEmpty()) {
                // The onSizeChanged callback writes the measured width back into
                // measuredMoreWidth, which feeds the inset above. It is converted from px with the
                // current density.
                UpdateMoreButton(onMore, Modifier.align(Alignment.TopEnd).onSizeChanged { measuredMoreWidth = with(density) { it.width.toDp() } })
            }
        }
        socialAction()
        // Without images, the button is not overlaid; it sits on its own right-aligned row below
        // the social actions. Exactly one of the two placements is shown.
        if (summary.imageIds.isEmpty()) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                UpdateMoreButton(onMore, Modifier)
            }
        }
    }
}

@Composable
private fun UpdateMoreButton(
    onMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    TextButton(
        onClick = onMore,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.primary,
            disabledContentColor = MaterialTheme.colorScheme.primary
        )
    ) {
        Text("更多", style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun UpdateTimelineItem(
    createdAt: String?,
    showDot: Boolean = true,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    content: @Composable () -> Unit
) {
    // One of two greys is chosen by the background's approximate luminance, split at 0.35.
    val dotColor = if (MaterialTheme.colorScheme.background.luminanceApprox() < 0.35f) {
        Color(0xFF585555)
    } else {
        Color(0xFFC5C0C2)
    }
    val railWidth = 28.dp
    val railCenter = 14.dp
    val nodeTop = 18.dp
    val nodeSize = 12.dp
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The 120dp minimum keeps the rail visible even when the card content is short.
        Box(Modifier.width(railWidth).heightIn(min = 120.dp)) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .drawBehind {
                        val x = railCenter.toPx()
                        val dot = nodeSize.toPx()
                        // The rail is drawn in two segments that stop short of the dot. The upper
                        // one runs from 0 to nodeTop - 12dp (18 - 12 = 6dp), clamped at 0. The
                        // lower one starts at nodeTop + nodeSize + 10dp (18 + 12 + 10 = 40dp) and
                        // runs to the bottom.
                        drawLine(dotColor, Offset(x, 0f), Offset(x, (nodeTop.toPx() - 12.dp.toPx()).coerceAtLeast(0f)), strokeWidth = 1f)
                        drawLine(dotColor, Offset(x, nodeTop.toPx() + dot + 10.dp.toPx()), Offset(x, size.height), strokeWidth = 1f)
                    }
            )
            if (showDot) {
                Box(
                    Modifier
                        .offset(x = railCenter - nodeSize / 2, y = nodeTop)
                        .width(nodeSize)
                        .height(nodeSize)
                        .background(dotColor, CircleShape)
                        .border(3.5.dp, MaterialTheme.colorScheme.background, CircleShape)
                )
            }
        }
        Column(Modifier.weight(1f)) {
            // Null or blank timestamps omit the time label entirely.
            if (!createdAt.isNullOrBlank()) {
                // Keyed on createdAt, so the time is reformatted only when the timestamp changes.
                val displayTime = remember(createdAt) { formatUpdateTime(createdAt) }
                Text(
                    displayTime,
                    modifier = Modifier.padding(start = 14.dp, bottom = 15.dp),
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold
                    ),
                    maxLines = 1
                )
            }
            content()
        }
    }
}

@Composable
private fun UpdateAuthor(summary: CommunityPostSummary, ownerId: String = "", authorChipEnabled: Boolean = false) {
    AuthorIdentityChip(
        authorId = summary.createdBy ?: "-",
        authorName = summary.authorDisplayName.ifBlank { summary.createdBy ?: "-" },
        homeOwner = ownerId,
        enabled = authorChipEnabled && !(summary.createdBy ?: "").matches(Regex("^\\d+$"))
    )
}
