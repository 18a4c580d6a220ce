/*
 * Draws a like button with its count, and a shared row layout for social metrics.
 * CommentLikeAction reads the view model from a composition local and draws nothing if the view
 * model or the liked state is missing. It disables the button while the comment id is in the view
 * model's busy set, then passes everything to SocialLikeAction. SocialLikeAction picks the icon
 * and tint, plays a bounce when the state changes to liked, and hands layout to
 * SocialMetricContent, which places the icon next to the formatted count.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The default is null, so a comment like action renders only under a provider that supplies a view
 * model.
 */
internal val LocalCommentViewModel = staticCompositionLocalOf<AppViewModel?> { null }
/**
 * The default is a no-op callback that ignores the author string.
 */
internal val LocalCommentAuthorOpen = staticCompositionLocalOf<(String) -> Unit> { {} }

@Composable
internal fun CommentLikeAction(
    id: String,
    liked: Boolean?,
    count: Long,
    compact: Boolean = false,
) {
    val viewModel = LocalCommentViewModel.current ?: return
    val busy = viewModel.commentLikesBusy.collectAsState()
    // A null liked value also hides the action entirely.
    val currentLiked = liked ?: return
    // The button is disabled while this id is in the busy set, which stops repeat taps from
    // reaching the view model.
    val enabled = id !in busy.value
    // The callback is keyed on liked and count, so each click sends the values of the latest
    // composition.
    val onClick = remember(viewModel, id, currentLiked, count) {
        { viewModel.likePublicComment(id, currentLiked, count) }
    }
    SocialLikeAction(
        liked = currentLiked,
        count = count,
        enabled = enabled,
        subjectLabel = "评论",
        compact = compact,
        onClick = onClick,
    )
}

/**
 * This overload fixes compact to false and leaves centered at its default.
 */
@Composable
internal fun SocialLikeAction(
    liked: Boolean,
    count: Long,
    enabled: Boolean,
    subjectLabel: String,
    onClick: () -> Unit,
) {
    SocialLikeAction(
        liked = liked,
        count = count,
        enabled = enabled,
        subjectLabel = subjectLabel,
        compact = false,
        onClick = onClick,
    )
}

@Composable
internal fun SocialLikeAction(
    liked: Boolean,
    count: Long,
    enabled: Boolean,
    subjectLabel: String,
    compact: Boolean,
    centered: Boolean = false,
    onClick: () -> Unit,
) {
    val icons = CommunitySocialIcons
    val baseTint = if (liked) icons.activeColor else icons.inactiveColor
    // When disabled, the active or inactive colour keeps its hue at 55% alpha.
    val tint = if (enabled) baseTint else baseTint.copy(alpha = 0.55f)
    val iconScale = remember { Animatable(1f) } // 点赞时的回弹动画
    val wasLiked = remember { mutableStateOf(liked) } // 仅新点赞播放，取消点赞回到静止
    // This also runs on first composition. Because wasLiked starts equal to liked, an item that
    // starts liked does not animate. A change from false to true scales the icon to 1.3 over 180
    // ms, then back to 1 over 300 ms.
    LaunchedEffect(liked) {
        val shouldPlay = liked && !wasLiked.value
        wasLiked.value = liked
        if (!shouldPlay) {
            iconScale.snapTo(1f)
            return@LaunchedEffect
        }
        iconScale.animateTo(1.3f, tween(180))
        iconScale.animateTo(1f, tween(300))
    }
    SocialMetricContent(
        icon = if (liked) icons.thumbFilled else icons.thumbOutline,
        count = count,
        tint = tint,
        description = if (liked) "取消点赞$subjectLabel" else "点赞$subjectLabel",
        modifier = Modifier
            .semantics { selected = liked }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        iconModifier = Modifier.graphicsLayer {
            // The animated value is read inside the graphicsLayer block, so each frame updates the
            // layer without recomposing.
            scaleX = iconScale.value
            scaleY = iconScale.value
            // The tilt follows the scale: at 1.3 it is (0.3 × −40) = −12 degrees, and at rest it
            // is 0.
            rotationZ = (iconScale.value - 1f) * -40f
        },
        compact = compact,
        centered = centered,
    )
}

@Composable
internal fun SocialMetricContent(
    icon: ImageVector,
    count: Long?,
    tint: Color = CommunitySocialIcons.inactiveColor,
    description: String? = null,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    compact: Boolean = false,
    centered: Boolean = false,
) {
    // The row is always at least 48 dp wide. Its minimum height drops from 48 dp to 24 dp in
    // compact mode.
    Row(
        modifier = modifier.heightIn(min = if (compact) 24.dp else 48.dp).widthIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(
            4.dp,
            if (centered) Alignment.CenterHorizontally else Alignment.Start,
        ),
    ) {
        Icon(
            icon,
            contentDescription = description,
            modifier = Modifier
                .size(if (compact) 18.dp else 22.dp)
                .then(iconModifier),
            tint = tint,
        )
        Text(
            text = count?.let { formatInteractionCount(it) } ?: "—",
            color = tint,
            fontSize = if (compact) 12.sp else 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = if (compact) 18.sp else 22.sp,
            maxLines = 1,
        )
    }
}
