/*
 * Builds the action area of a recommendation card. ControlsContent takes the card's state and
 * callbacks and returns a composable lambda that reads maxWidth from a BoxWithConstraintsScope to
 * size its items. The lambda stacks a row of three social controls above a full-width play button,
 * 3.dp apart. No state is held here: taps only go to the caller's callbacks, so new selections and
 * counts must come back as arguments.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing

/**
 * Returns a lambda instead of emitting UI directly, so nothing is drawn until the caller runs it
 * with a BoxWithConstraintsScope.
 */
@Composable
internal fun ControlsContent(
    onPlay: () -> Unit,
    enabled: Boolean,
    listing: AppListing,
    onLike: () -> Unit,
    onDirt: () -> Unit,
    metrics: DisplayedWorkMetrics,
    favorited: Boolean?,
    onFavorite: () -> Unit,
    comments: Long,
    onComment: () -> Unit,
    canPlay: Boolean
) = @Composable { scope: BoxWithConstraintsScope ->
    val columnModifier = Modifier
    // The three social actions share the available width equally.
    val socialWidth = scope.maxWidth / 3
    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // With a 360.dp maxWidth each item gets 120.dp, filling the row exactly, so adding spacing
        // between items would push the row past maxWidth.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The review control gets onLike as its onGold callback and follows the shared enabled
            // flag.
            RecommendationReview(
                listing = listing,
                width = socialWidth,
                onGold = onLike,
                onDirt = onDirt,
                enabled = enabled
            )
            // Unlike the review and play controls, favorite is always enabled; the nullable
            // favorited value is passed straight through as the selected state.
            RecommendationReaction(
                outline = RecommendationSocialIcons.favorite,
                filled = RecommendationSocialIcons.favoriteSelected,
                label = "收藏",
                count = metrics.favorites,
                selected = favorited,
                accentColor = Color(0xFFFFC13D),
                width = socialWidth,
                onClick = onFavorite,
                enabled = true
            )
            // The comment count is never shown as loading here.
            RecommendationMetric(
                icon = RecommendationSocialIcons.comment,
                label = "评论",
                value = comments,
                loading = false,
                iconTint = Color.White,
                width = socialWidth,
                onTap = onComment
            )
        }
        // Clicks follow enabled, but the disabled colors match the enabled ones, so a disabled
        // button looks unchanged; only canPlay picks the label text.
        Button(
            onClick = onPlay,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp),
            shape = RoundedCornerShape(18.dp),
            contentPadding = PaddingValues(horizontal = 9.dp, vertical = 3.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = conceptOrange,
                contentColor = Color.White,
                disabledContainerColor = conceptOrange,
                disabledContentColor = Color.White
            ),
            content = {
                Text(
                    if (canPlay) "立即开玩" else "资源准备中",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }
        )
    }
}
