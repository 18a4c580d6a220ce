package com.obrivex.android.ui

import androidx.compose.runtime.compositionLocalOf

val LocalVideoPlaybackEnabled = compositionLocalOf { true }

/**
 * The whole URL must match, so extra paths or other query parameters are never cached.
 */
fun canCacheWorkDetailVideo(url: String): Boolean =
    publicWorkVideo.matches(url)

// Public asset URLs, optionally with a preview suffix and a version query
private val publicWorkVideo = Regex(
    pattern = "^https://(?:www\\.)?videohost\\.example/api/public/assets/" +
        "[0-9a-fA-F-]{36}(?:/preview)?(?:\\?v=[0-9a-fA-F]+)?$"
)
