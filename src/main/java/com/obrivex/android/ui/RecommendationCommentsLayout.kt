/*
 * Splits the screen between a feed on top and a comments panel below it, and animates the split as
 * the comments open, close or are dragged. The layout turns isOpen and fullscreen into a target
 * fraction of the height for the feed: 1 when closed, 0 when fullscreen, and otherwise a value
 * derived from the state's preferred feed height. A drag fraction held in the shared
 * RecommendationCommentsState overrides that target. A release value is snapped to first and then
 * animated back to the target. After each composition the layout writes expanded, viewport height
 * and the shown fraction back into that state, and it provides the state to the content through
 * LocalRecommendationComments.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val LocalRecommendationComments = staticCompositionLocalOf<RecommendationCommentsState?> { null }

@Composable
fun RecommendationCommentsLayout(
    isOpen: Boolean,
    fullscreen: Boolean,
    minBottomPadding: Dp,
    state: RecommendationCommentsState,
    feed: @Composable () -> Unit,
    comments: @Composable (fullHeight: Boolean) -> Unit,
) {
    // Runs only after a composition is applied, so the state never reports an open value from a
    // discarded composition.
    SideEffect {
        state.expanded = isOpen
    }
    var lastOpen by remember { mutableStateOf(isOpen) }
    // Counts closed-to-open transitions, so it rises once per opening and never on closing; the
    // content keys the comments on it.
    var commentSession by remember { mutableIntStateOf(0) }
    if (lastOpen != isOpen) {
        lastOpen = isOpen
        if (isOpen) {
            commentSession += 1
        }
    }

    // While the comments are open fullscreen, keep the layout clear of the
    // navigation bar inset; otherwise only the minimum bottom padding applies.
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val bottomPadding = maxOf(
        minBottomPadding,
        if (isOpen && fullscreen) navigationBottom else 0.dp,
    )

    val density = LocalDensity.current
    val preferredHeightPx = with(density) { state.preferredFeedHeight.toPx() }
    // Keeps room for at least 220dp of comments below the feed.
    val minCommentsHeightPx = with(density) { 220.dp.toPx() }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = bottomPadding)
            .clipToBounds(),
    ) {
        // The floor of 1px keeps the division for the fraction defined when the box has no height.
        val maxHeightPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        // Worked example: at 1000px high, density 2 and a preferred 800px, the first bound gives
        // 620. The second is max(1000 − 440, 350) = 560, so the feed gets 560px and a fraction of
        // 0.56.
        val desiredCommentsHeight = preferredHeightPx
            .coerceAtMost(maxHeightPx * 0.62f)
            .coerceAtMost((maxHeightPx - minCommentsHeightPx).coerceAtLeast(maxHeightPx * 0.35f))
            .coerceAtLeast(0f)

        val targetFraction = when {
            !isOpen -> 1f
            fullscreen -> 0f
            else -> desiredCommentsHeight / maxHeightPx
        }

        // Built with the first target only; every later change reaches it through the effect
        // below.
        val fractionAnimation = remember { Animatable(targetFraction) }
        val dragFraction = state.dragFraction
        val releaseFrom = state.releaseFrom
        // A change to any key cancels the running block, so a new drag or target interrupts an
        // animation in flight.
        LaunchedEffect(targetFraction, dragFraction, releaseFrom) {
            when {
                dragFraction != null -> fractionAnimation.snapTo(dragFraction)
                releaseFrom != null -> {
                    // Snapping first makes the settle animation start where the drag let go.
                    // Clearing releaseFrom then lets later runs take the plain animate branch.
                    fractionAnimation.snapTo(releaseFrom)
                    state.releaseFrom = null
                    fractionAnimation.animateTo(targetFraction, tween(280))
                }
                else -> fractionAnimation.animateTo(targetFraction, tween(280))
            }
        }
        // Reads the drag values directly, so the drawn split follows the finger in the same frame,
        // before the effect's snap has run.
        val currentFraction = when {
            dragFraction != null -> dragFraction
            releaseFrom != null -> releaseFrom
            else -> fractionAnimation.value
        }
        SideEffect {
            state.viewportHeight = maxHeightPx
            state.displayedFraction = currentFraction
        }

        // Adaptive IME handling is only configured while the comments are open
        // or the feed has not yet returned to full height.
        val adaptiveResizeActive = isOpen || currentFraction < 1f
        if (adaptiveResizeActive) ConfigureAdaptiveIme()

        CompositionLocalProvider(LocalRecommendationComments provides state) {
            RecommendationCommentsContent(
                recommendationFraction = currentFraction,
                commentsHeightPx = desiredCommentsHeight,
                adaptiveResizeActive = adaptiveResizeActive,
                feed = feed,
                commentSession = commentSession,
                comments = comments,
                commentsFullHeight = fullscreen,
            )
        }
    }
}

/**
 * The feed above the comments, split by [RecommendationCommentsMeasurePolicy]: the feed takes
 * [recommendationFraction] of the height (measured at [commentsHeightPx], the open feed height,
 * while collapsed) and the comments the rest. The comments are composed only while they show, and
 * a new [commentSession] starts them afresh.
 */
@Composable
private fun RecommendationCommentsContent(
    recommendationFraction: Float,
    commentsHeightPx: Float,
    adaptiveResizeActive: Boolean,
    feed: @Composable () -> Unit,
    commentSession: Int,
    comments: @Composable (fullHeight: Boolean) -> Unit,
    commentsFullHeight: Boolean,
) {
    androidx.compose.ui.layout.Layout(
        content = {
            androidx.compose.foundation.layout.Box { feed() }
            if (recommendationFraction < 1f) {
                // A new session discards the previous comments composition and any state it
                // remembered.
                androidx.compose.runtime.key(commentSession) {
                    androidx.compose.foundation.layout.Box { comments(commentsFullHeight) }
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = RecommendationCommentsMeasurePolicy(recommendationFraction, commentsHeightPx),
    )
}
