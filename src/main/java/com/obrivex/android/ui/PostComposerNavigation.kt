package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PostComposerNavigation {
    /**
     * Starts null; as Compose state, assigning it recomposes whatever reads it.
     */
    var page by mutableStateOf<PostComposerPage?>(null)
}
