/*
 * Draws a side menu drawer that slides in from the left and passes all menu data and callbacks
 * through to AppSideMenuOverlayPanel. invoke reads the box constraints, picks a width, padding,
 * item height and text sizes for either a phone-landscape window or any other window, and wraps
 * the panel in AnimatedVisibility driven by visible. The panel and the companion settleDrawer
 * share the same drawerOffsetX Animatable and pixel width. After a drag, settleDrawer animates
 * that offset either back to zero or fully off-screen, and it calls onDismiss only after the
 * closing animation has finished.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the drawer's state, data and callbacks as fixed constructor values, and renders them when
 * called as a composable inside a BoxWithConstraints.
 */
internal class AppSideMenuDrawer(
    private val density: Density,
    private val visible: Boolean,
    private val drawerOffsetX: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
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
    private val onProfile: () -> Unit,
    private val onSettings: () -> Unit,
    private val avatarUrl: String?,
    private val isLoggedIn: Boolean,
    private val currentDisplayName: String,
    private val userId: String?,
) {

    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        val layout = boxWithConstraintsScope
        val maxWidth = layout.maxWidth
        val maxHeight = layout.maxHeight
        val isPhoneLandscapeDrawer = isPhoneLandscapeWindow(maxWidth, maxHeight)
        // A narrower base width is used for phone-landscape windows, and the 86% cap below can
        // shrink it further.
        val drawerWidth = if (isPhoneLandscapeDrawer) 340.dp else 360.dp
        // The drawer never takes more than 86% of the available width.
        val drawerWidth2 = min(maxWidth.value * 0.86f, drawerWidth.value).dp
        // For example, a 400dp-wide window gives 400 × 0.86 = 344dp, which is below 360dp, so the
        // drawer is 344dp wide. A 600dp-wide window gives 516dp, so the 360dp base width wins.
        val maxDrawerDx = drawerWidth2
        val contentHorizontalPadding = if (isPhoneLandscapeDrawer) 16.dp else 20.dp
        val contentItemHeight = if (isPhoneLandscapeDrawer) 44.dp else 52.dp
        val contentTitleSize = if (isPhoneLandscapeDrawer) 16.sp else 18.sp
        val contentSubtitleSize = if (isPhoneLandscapeDrawer) 11.sp else 12.sp
        // Converts the drawer width to pixels because drawerOffsetX and settleDrawer work in
        // pixels. At a density of 2.75, 344dp becomes 946px.
        val maxDrawerDxPx = density.run { maxDrawerDx.toPx() }
        // Both slides move the panel by its full negative width, so it enters from and leaves
        // toward the left edge. Entering takes 260ms and leaving takes 220ms. remember keeps the
        // offset lambdas the same across recompositions.
        AnimatedVisibility(
            visible = visible, 
            enter = slideInHorizontally(
                initialOffsetX = remember { { -it } },
                animationSpec = tween(
                    durationMillis = 260
                )
            ), 
            exit = slideOutHorizontally(
                targetOffsetX = remember { { -it } },
                animationSpec = tween(
                    durationMillis = 220
                )
            )
        ) {
            AppSideMenuOverlayPanel(
                drawerWidth = drawerWidth2,
                drawerOffsetX = drawerOffsetX,
                maxDrawerDxPx = maxDrawerDxPx,
                scope = scope,
                onDismiss = onDismiss,
                contentHorizontalPadding = contentHorizontalPadding,
                isPhoneLandscapeDrawer = isPhoneLandscapeDrawer,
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
                contentItemHeight = contentItemHeight,
                onProfile = onProfile,
                onSettings = onSettings,
                avatarUrl = avatarUrl,
                isLoggedIn = isLoggedIn,
                currentDisplayName = currentDisplayName,
                contentTitleSize = contentTitleSize,
                userId = userId,
                contentSubtitleSize = contentSubtitleSize
            )
        }
    }

    companion object {
        // Closes the drawer once it is dragged past 28% of its width, otherwise snaps it back open.
        fun settleDrawer(drawerOffsetX: Animatable<Float, AnimationVector1D>, maxDrawerDxPx: Float, scope: CoroutineScope, onDismiss: () -> Unit) {
            // A negative offset means the drawer has been dragged left. With maxDrawerDxPx = 1000,
            // an offset of −300 is below −280, so the drawer closes, while an offset of −200 makes
            // it snap back open.
            val shouldClose = drawerOffsetX.value < (-maxDrawerDxPx * 0.28f)
            // animateTo suspends, so it runs in a launched coroutine, and settleDrawer returns
            // straight away to its caller.
            scope.launch {
                if (!shouldClose) {
                    drawerOffsetX.animateTo(0f)
                } else {
                    drawerOffsetX.animateTo(-maxDrawerDxPx)
                    // Runs only after animateTo returns, so the drawer is already fully off-screen
                    // when onDismiss is called.
                    onDismiss()
                }
            }
        }
    }
}
