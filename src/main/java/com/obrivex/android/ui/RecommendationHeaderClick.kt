package com.obrivex.android.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

/**
 * A header tab's click, written from RecommendationHeaderClickLambda's call: as the feed's tab
 * (homeStoreFeedSwitchTab) without a ripple, and each tap pulses the overlay as the header's
 * actions do.
 */
internal fun recommendationHeaderClick(
    title: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    overlay: RecommendationHeaderOverlay,
): Modifier = Modifier
    .semantics {
        selected = highlighted
        contentDescription = "${title}作品流"
    }
    .combinedClickable(
        interactionSource = null,
        indication = null,
        onLongClick = {
            overlay.pulse()
            onLongClick()
        },
        onClick = {
            overlay.pulse()
            onClick()
        },
    )
