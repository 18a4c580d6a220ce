/*
 * Stores the header's title, highlight flag, click handlers and overlay so that calling it with no
 * arguments builds the Modifier from recommendationHeaderClick.
 */
package com.obrivex.android.ui

import androidx.compose.ui.Modifier

class RecommendationHeaderClickLambda(
    val title: String,
    val highlighted: Boolean,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val overlay: RecommendationHeaderOverlay,
) : Function0<Modifier> {
    override fun invoke(): Modifier = recommendationHeaderClick(title, highlighted, onClick, onLongClick, overlay)
}
