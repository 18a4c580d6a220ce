/*
 * Shared page motion for Compose screens: timing constants, horizontal slide transitions built on
 * AnimatedContent, and a composition local that marks whether the current page is the settled,
 * active one. AppPageTransition and AnimatedPageOverlay wrap each rendered page in
 * PageMotionContent, which marks it active only while its key matches the transition target. That
 * flag is ANDed into LocalPageMotionActive and the back, displayed and video-playback locals, so a
 * nested page is inactive whenever any enclosing page is. Inactive pages lose semantics and
 * presses through pageMotionInput, and rememberMotionValue freezes values while a page is
 * inactive.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset

object AppMotion {
    const val PageDurationMillis = 320
    const val SelectionDurationMillis = 240
    val easing: Easing = FastOutSlowInEasing
}

/**
 * Defaults to true, so content outside any PageMotionContent counts as active.
 */
internal val LocalPageMotionActive = compositionLocalOf { true }

/**
 * Messages is 7 and no tab uses 6. The when has no else, so a new Tab entry will not compile until
 * it gets an index here.
 */
internal val Tab.motionIndex: Int
    get() = when (this) {
        Tab.Home -> 0
        Tab.Discover -> 1
        Tab.Community -> 2
        Tab.More -> 3
        Tab.Me -> 4
        Tab.Ranking -> 5
        Tab.Messages -> 7
    }

// An inactive page hides its semantics and swallows pressed pointer changes before its children see them.
internal fun Modifier.pageMotionInput(active: Boolean): Modifier =
    if (active) this else clearAndSetSemantics { }.pointerInput(Unit) {
        awaitPointerEventScope {
            // The Initial pass reaches this modifier before its children, so consuming here hides
            // presses from them, while releases are not pressed and pass through.
            while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { if (it.pressed) it.consume() }
        }
    }

@Composable
internal fun PageMotionContent(active: Boolean, content: @Composable () -> Unit) {
    // A page is active only when it and every enclosing page are active.
    val motionActive = active && LocalPageMotionActive.current
    CompositionLocalProvider(
        LocalPageMotionActive provides motionActive,
        LocalPageBackEnabled provides (motionActive && LocalPageBackEnabled.current),
        LocalPageDisplayed provides (motionActive && LocalPageDisplayed.current),
        LocalVideoPlaybackEnabled provides (motionActive && LocalVideoPlaybackEnabled.current),
    ) {
        Box(Modifier.fillMaxSize().pageMotionInput(motionActive), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

@Composable
internal fun animatedSelectionColor(color: Color, label: String): Color =
    animateColorAsState(
        targetValue = color,
        animationSpec = tween(240, easing = AppMotion.easing),
        label = label,
    ).value

// Keeps returning the last value seen while the page was active.
@Composable
internal fun <T> rememberMotionValue(value: T): T {
    val stable = remember { mutableStateOf(value) }
    // While inactive, returns the value stored at the last active composition: text A stays shown
    // as the page slides out even if the caller now passes B.
    return if (!LocalPageMotionActive.current) {
        stable.value
    } else {
        // SideEffect runs after the composition is applied, so the stored value changes only from
        // compositions that commit.
        SideEffect { stable.value = value }
        value
    }
}

/**
 * Outgoing and incoming states both compose during a slide, and only the one whose key equals the
 * current target is active, so a leaving page stops taking input at once.
 */
@Composable
internal fun <T> AppPageTransition(
    targetState: T,
    modifier: Modifier = Modifier,
    isForward: (T, T) -> Boolean = { _, _ -> true },
    contentKey: (T) -> Any? = { it },
    content: @Composable (T) -> Unit,
) {
    // Forward (direction 1) brings the new page in from the right while the old one leaves to the
    // left, and backward mirrors both. using null drops the size transform.
    AnimatedContent(
        targetState = targetState,
        modifier = modifier.clipToBounds(),
        transitionSpec = {
            val direction = if (isForward(initialState, targetState)) 1 else -1
            (slideInHorizontally(tween(320, easing = AppMotion.easing)) { it * direction } togetherWith
                slideOutHorizontally(tween(320, easing = AppMotion.easing)) { -it * direction }) using null
        },
        label = "pageNavigation",
        contentKey = contentKey,
    ) { state -> PageMotionContent(contentKey(state) == contentKey(targetState)) { content(state) } }
}

@Composable
internal fun <T : Any> AnimatedPageOverlay(
    page: T?,
    modifier: Modifier = Modifier,
    contentKey: (T) -> Any? = { it },
    animated: Boolean = true,
    forward: Boolean = true,
    content: @Composable (T) -> Unit,
) {
    // With forward true, opening slides the page in from the right, and closing sets exitDirection
    // to 1 so the page leaves to the right. With animated false, snap swaps at once.
    AnimatedContent(
        targetState = page,
        modifier = modifier.fillMaxSize().clipToBounds(),
        transitionSpec = {
            val direction = if (forward) 1 else -1
            val exitDirection = if (targetState == null) direction else -direction
            val spec = if (animated) tween(320, easing = AppMotion.easing) else snap<IntOffset>()
            (slideInHorizontally(spec) { it * direction } togetherWith slideOutHorizontally(spec) { it * exitDirection }) using null
        },
        label = "pageOverlay",
        contentKey = { it?.let(contentKey) },
    ) { displayed ->
        displayed?.let { PageMotionContent(page != null && contentKey(it) == contentKey(page)) { content(it) } }
    }
}

/**
 * Only the side matters: with target 4, page 2 gives -1f and page 5 gives 1f.
 */
internal fun pageMotionPosition(page: Int, target: Int): Float =
    if (page == target) 0f else if (page < target) -1f else 1f
