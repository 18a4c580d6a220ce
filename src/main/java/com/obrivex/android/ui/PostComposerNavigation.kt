package com.obrivex.android.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Defaults to true, so content read outside any provider treats back navigation as enabled.
 */
val LocalPageBackEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

internal class PostComposerNavigation {
    /**
     * Starts null; as Compose state, assigning it recomposes whatever reads it.
     */
    var page by mutableStateOf<PostComposerPage?>(null)
}
