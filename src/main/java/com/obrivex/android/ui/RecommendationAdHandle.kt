/*
 * Exposes a ready flag and a composable Content that gets visibility and a modifier from its
 * caller.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface RecommendationAdHandle {
    val ready: Boolean
    @Composable fun Content(visible: Boolean, modifier: Modifier)
}
