/*
 * Builds the side menu's drawer panel and forwards every menu value and callback into
 * AppSideMenuContent. AppSideMenuOverlayPanel is the entry point: it creates a fresh
 * SideMenuDrawerContent on each composition and invokes it. The panel's horizontal position comes
 * from the caller's shared drawerOffsetX animatable. Drags move that value directly in the
 * caller's scope. On release the panel either calls onDismiss or springs back to fully open, so
 * the caller owns both the offset state and what dismissal does.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Drawer panel that slides in from the left and can be dragged closed. All menu data and callbacks
 * pass straight through to AppSideMenuContent.
 */
private class SideMenuDrawerContent(
    private val drawerWidth: Dp,
    private val drawerOffsetX: Animatable<Float, AnimationVector1D>,
    private val drawerWidthPx: Float,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val horizontalPadding: Dp,
    private val phoneLandscape: Boolean,
    private val messages: List<SystemMessage>,
    private val unreadCount: Long,
    private val onMessages: () -> Unit,
    private val frequentWorks: List<FrequentWorkItem>,
    private val onOpenFrequentWork: (FrequentWorkItem) -> Unit,
    private val onFrequentWorksMore: () -> Unit,
    private val onFrequentWorksEmpty: () -> Unit,
    private val onActivities: () -> Unit,
    private val onCommunity: () -> Unit,
    private val onRanking: () -> Unit,
    private val onCreatorStudio: () -> Unit,
    private val onCloudServers: () -> Unit,
    private val onContactUs: () -> Unit,
    private val onAboutUs: () -> Unit,
    private val avatarSize: Dp,
    private val onProfile: () -> Unit,
    private val onSettings: () -> Unit,
    private val avatarUrl: String?,
    private val loggedIn: Boolean,
    private val displayName: String,
    private val titleSize: TextUnit,
    private val wovanId: String,
    private val subtitleSize: TextUnit,
) {
    /**
     * Builds a panel of fixed width that is shifted left by the current offset. The offset lies
     * between -drawerWidthPx and 0, and 0 means fully open.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Drag handling is placed before clickable, so the panel's own touch handling comes first.
        // The empty click then absorbs taps so they don't reach content behind the drawer.
        Surface(
            modifier =
                Modifier
                    .fillMaxHeight()
                    .width(drawerWidth)
                    .offset { IntOffset(drawerOffsetX.value.roundToInt(), 0) }
                    .pointerInput(drawerWidthPx) {
                        // Keying pointerInput on drawerWidthPx restarts the gesture detector when
                        // the width changes. The clamp and threshold below then use the current
                        // width rather than a stale one.
                        detectDragGestures(
                            onDrag = { _, dragAmount ->
                                scope.launch {
                                    // Each drag event launches its own snap, with no animation,
                                    // from the value at that moment. The result is clamped so the
                                    // panel can't move right of open or further left than its own
                                    // width. With width 300 px, an offset of -50 and a drag of
                                    // -400 gives -450, which is clamped to -300.
                                    drawerOffsetX.snapTo(
                                        (drawerOffsetX.value + dragAmount.x).coerceIn(-drawerWidthPx, 0f),
                                    )
                                }
                            },
                            onDragEnd = {
                                scope.launch {
                                    // A release dismisses the drawer once it has been pulled past
                                    // 30% of its width. With a width of 300 px the threshold is
                                    // -90: an offset of -100 dismisses, while -60 animates back
                                    // open.
                                    if (drawerOffsetX.value < -drawerWidthPx * 0.3f) {
                                        // The offset is not reset here, so the caller decides how
                                        // the panel leaves and when the offset is restored.
                                        onDismiss()
                                    } else {
                                        // Settles back to fully open over 150 ms.
                                        drawerOffsetX.animateTo(0f, tween(150))
                                    }
                                }
                            },
                            onDragCancel = {
                                scope.launch {
                                    // A cancelled drag never dismisses. It always returns the
                                    // panel to fully open, using the same 150 ms tween.
                                    drawerOffsetX.animateTo(0f, tween(150))
                                }
                            },
                        )
                    }
                    // Consumes taps on the panel itself without a visual indication.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
            shape = RoundedCornerShape(topEnd = 10.dp, bottomEnd = 10.dp),
            color = Brand.glassPanel,
            tonalElevation = 0.dp,
            shadowElevation = 18.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.9f)),
        ) {
            // Apart from avatarUrl, every value passes through unchanged. A null avatarUrl is
            // turned into a non-null string first because this call needs one.
            AppSideMenuContent(
                horizontalPadding = horizontalPadding,
                phoneLandscape = phoneLandscape,
                messages = messages,
                unreadCount = unreadCount,
                onMessages = onMessages,
                frequentWorks = frequentWorks,
                onOpenFrequentWork = onOpenFrequentWork,
                onFrequentWorksMore = onFrequentWorksMore,
                onFrequentWorksEmpty = onFrequentWorksEmpty,
                onActivities = onActivities,
                onCommunity = onCommunity,
                onRanking = onRanking,
                onCreatorStudio = onCreatorStudio,
                onCloudServers = onCloudServers,
                onContactUs = onContactUs,
                onAboutUs = onAboutUs,
                avatarSize = avatarSize,
                onProfile = onProfile,
                onSettings = onSettings,
                avatarUrl = avatarUrl.orEmpty(),
                loggedIn = loggedIn,
                displayName = displayName,
                titleSize = titleSize,
                wovanId = wovanId,
                subtitleSize = subtitleSize,
            )
        }
    }
}

/** The drawer panel that AppSideMenuDrawer slides in: the panel sized by the drawer. */
@Composable
internal fun AnimatedVisibilityScope.AppSideMenuOverlayPanel(
    drawerWidth: Dp,
    drawerOffsetX: Animatable<Float, AnimationVector1D>,
    maxDrawerDxPx: Float,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    contentHorizontalPadding: Dp,
    isPhoneLandscapeDrawer: Boolean,
    messages: List<SystemMessage>,
    unreadCount: Long,
    onMessages: () -> Unit,
    frequentWorks: List<FrequentWorkItem>,
    onOpenFrequentWork: (FrequentWorkItem) -> Unit,
    onFrequentWorksMore: () -> Unit,
    onFrequentWorksEmpty: () -> Unit,
    onActivities: () -> Unit,
    onCommunity: () -> Unit,
    onRanking: () -> Unit,
    onCreatorStudio: () -> Unit,
    onCloudServers: () -> Unit,
    onContactUs: () -> Unit,
    onAboutUs: () -> Unit,
    contentItemHeight: Dp,
    onProfile: () -> Unit,
    onSettings: () -> Unit,
    avatarUrl: String?,
    isLoggedIn: Boolean,
    currentDisplayName: String,
    contentTitleSize: TextUnit,
    userId: String?,
    contentSubtitleSize: TextUnit,
) = SideMenuDrawerContent(
    drawerWidth, drawerOffsetX, maxDrawerDxPx, scope, onDismiss, contentHorizontalPadding, isPhoneLandscapeDrawer,
    messages, unreadCount, onMessages, frequentWorks, onOpenFrequentWork, onFrequentWorksMore, onFrequentWorksEmpty,
    onActivities, onCommunity, onRanking, onCreatorStudio, onCloudServers, onContactUs, onAboutUs, contentItemHeight,
    onProfile, onSettings, avatarUrl, isLoggedIn, currentDisplayName, contentTitleSize, userId.orEmpty(), contentSubtitleSize,
)(this)
