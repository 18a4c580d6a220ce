/*
 * Wraps sixteen header settings and callbacks in an object that can be invoked as a composable
 * function taking a Composer and a changed bitmask, forwarding everything to
 * recommendationHeaderContent.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer

class RecommendationHeaderContentLambda(
    val showBadge: Boolean,
    val title: String,
    val compact: Boolean,
    val expanded: Boolean,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val onDismiss: () -> Unit,
    val onRetry: () -> Unit,
    val onChange: (Boolean) -> Unit,
    val highlighted: Boolean,
    val overlay: RecommendationHeaderOverlay,
    val enabled: Boolean,
    val onSwipe: () -> Unit,
    val width: Int,
    val height: Int,
    val padding: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Arguments are passed by position, so the field order must keep matching
     * recommendationHeaderContent's parameters, with composer and changed last.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        recommendationHeaderContent(this.showBadge, this.title, this.compact, this.expanded, this.onClick, this.onLongClick, this.onDismiss, this.onRetry, this.onChange, this.highlighted, this.overlay, this.enabled, this.onSwipe, this.width, this.height, this.padding, composer, changed)
    }
}
