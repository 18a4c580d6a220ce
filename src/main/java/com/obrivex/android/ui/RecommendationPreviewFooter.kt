/*
 * Draws the bottom area of a recommendation preview in one of two shapes, picked on each
 * composition from the layout mode and the comment state. The compact shape passes every callback
 * straight to one combined footer. The other shape stacks a social row, which fades with the
 * shared socialAlpha animatable, above a launch bar. It also writes each block's measured height
 * in Dp into MutableState that the caller owns. In that shape, social actions go through
 * activateRecommendationOverlay with the current alpha and the shared interactions object instead
 * of firing directly.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.AppListing

/**
 * Holds everything one footer composition needs. The two MutableState heights are only written
 * here, never read, and density turns measured pixel sizes into Dp for them.
 */
internal class RecommendationPreviewFooter(
    private val sideBySide: Boolean,
    private val comments: RecommendationCommentsState?,
    private val listing: AppListing,
    private val liked: Boolean?,
    private val favorited: Boolean?,
    private val followedAuthor: Boolean?,
    private val canFollowAuthor: Boolean,
    private val commentCount: Long,
    private val tapEnabled: Boolean,
    private val onLike: () -> Unit,
    private val onDirt: () -> Unit,
    private val onFavorite: () -> Unit,
    private val onComment: () -> Unit,
    private val onOpenAuthor: () -> Unit,
    private val onToggleFollow: () -> Unit,
    private val onOpenDetail: () -> Unit,
    private val onPlay: () -> Unit,
    private val interactions: RecommendationOverlayInteractions,
    private val socialAlpha: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val measuredSocialHeight: MutableState<Dp>,
    private val onShare: () -> Unit,
    private val measuredLaunchHeight: MutableState<Dp>,
) {
    /**
     * Calling the instance like a function draws the footer, so it must be called from a
     * composable scope.
     */
    @Composable
    operator fun invoke() {
        // A null comments state counts as collapsed, so for example sideBySide=false with
        // comments=null takes this compact branch.
        if (!sideBySide && comments?.expanded != true) {
            ConceptRecommendationFooter(
                listing = listing,
                liked = liked,
                favorited = favorited,
                followedAuthor = followedAuthor,
                canFollowAuthor = canFollowAuthor,
                commentCount = commentCount,
                tapEnabled = tapEnabled,
                onLike = onLike,
                onDirt = onDirt,
                onFavorite = onFavorite,
                onComment = onComment,
                onAuthor = onOpenAuthor,
                onToggleFollow = onToggleFollow,
                onDetails = onOpenDetail,
                onPlay = onPlay,
            )
            // Returning here keeps the social row and launch bar out of composition, so neither
            // measured height is updated in compact mode.
            return
        }
        // Side-by-side layouts and expanded comments show the social row, with the launch bar
        // below it only while the comments are collapsed.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .observeOverlayInteraction(interactions) { socialAlpha.value < 0.999f }
                .onSizeChanged { size ->
                    measuredSocialHeight.value = with(density) { size.height.toDp() }
                }
                .background(Color.Black.copy(alpha = recommendationScrimAlpha(socialAlpha.value)))
                .graphicsLayer { alpha = socialAlpha.value },
            contentAlignment = Alignment.TopStart,
        ) {
            // Each wrapper reads socialAlpha.value when it is tapped, not when it is composed, so
            // the alpha it passes is the one on screen at tap time.
            RecommendationSocialRow(
                listing = listing,
                liked = liked,
                favorited = favorited,
                followedAuthor = followedAuthor,
                canFollowAuthor = canFollowAuthor,
                commentCount = commentCount,
                onLike = {
                    activateRecommendationOverlay(
                        socialAlpha.value,
                        interactions,
                        onLike,
                    )
                },
                onDirt = {
                    activateRecommendationOverlay(
                        socialAlpha.value,
                        interactions,
                        onDirt,
                    )
                },
                onFavorite = {
                    activateRecommendationOverlay(
                        socialAlpha.value,
                        interactions,
                        onFavorite,
                    )
                },
                onComment = {
                    activateRecommendationOverlay(
                        socialAlpha.value,
                        interactions,
                        onComment,
                    )
                },
                onShare = { activateRecommendationOverlay(socialAlpha.value, interactions, onShare) },
                onAuthor = {
                    activateRecommendationOverlay(
                        socialAlpha.value,
                        interactions,
                        onOpenAuthor,
                    )
                },
                onToggleFollow = {
                    activateRecommendationOverlay(
                        socialAlpha.value,
                        interactions,
                        onToggleFollow,
                    )
                },
            )
        }
        // This uses the same null-as-collapsed rule. With comments expanded only the social row
        // stays, and measuredLaunchHeight keeps its last written value.
        if (comments?.expanded != true) {
            // The measured pixel height becomes Dp through density: a bar 168 px tall at density
            // 2.0 stores 84 dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        measuredLaunchHeight.value = with(density) { size.height.toDp() }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // The launch bar gets the raw detail and play callbacks, without the overlay
                // activation wrapper the social row uses.
                RecommendationLaunchBar(listing, tapEnabled, onOpenDetail, onPlay)
            }
        }
    }
}
