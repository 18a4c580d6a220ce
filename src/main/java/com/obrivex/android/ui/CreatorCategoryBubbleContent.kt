/*
 * Shows a bottom-anchored category panel over a dimming scrim, animated by an enclosing
 * AnimatedVisibility. The scrim fills the parent and calls onDismiss on tap. The panel slides in
 * and out through the supplied AnimatedVisibilityScope and hosts CreatorCategoryBubblePanel, which
 * gets the same onDismiss, selectedRoot and onSelect. Content must run in a BoxWithConstraints,
 * which supplies maxHeight and Box alignment.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class CreatorCategoryBubbleContent(
    private val onDismiss: () -> Unit,
    private val animatedVisibilityScope: AnimatedVisibilityScope,
    private val backdrop: NavigationBackdrop?,
    private val selectedRoot: CreatorStudioSection,
    private val onSelect: (CreatorStudioSection) -> Unit,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Caps the panel at 80% of the available height, so an 800.dp container lets it grow to
        // 640.dp.
        val maxPanelHeight = maxHeight * 0.8f
        // This scrim is composed before the panel, so the panel draws above it and only taps
        // outside the panel reach it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.24f))
                .clickable(
                    onClickLabel = "关闭工作台分类",
                    onClick = onDismiss,
                ),
        )

        // The offset lambdas receive the panel's full height, so a 480 px tall panel starts 40 px
        // below its resting place and exits by moving 30 px down.
        val slideIn = slideInVertically(tween(190)) { it / 12 }
        val slideOut = slideOutVertically(tween(120)) { it / 16 }
        // animateEnterExit is only reachable on the scope, so the panel follows the surrounding
        // visibility transition.
        val modifier = with(animatedVisibilityScope) {
            Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .animateEnterExit(enter = slideIn, exit = slideOut)
        }

        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CategoryGlassPanel(
                backdrop = backdrop,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxPanelHeight)
                    .semantics { paneTitle = "工作台分类" }
                    // Swallows taps on the panel so they don't reach the dismiss scrim.
                    .noRippleClickable { },
                true,
            ) {
                CreatorCategoryBubblePanel(
                    onDismiss = onDismiss,
                    selectedRoot = selectedRoot,
                    onSelect = onSelect,
                )
            }
        }
    }
}
