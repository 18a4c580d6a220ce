/*
 * Holds one process-wide muted flag in Compose state, starting false, so readers recompose when it
 * changes.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object RecommendationAudioState {
    var muted by mutableStateOf(false)
}
