/*
 * Renders a profile avatar that fills its parent and passes the click handler down only when the
 * profile is not the author's own.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Implements a no-argument composable lambda, so an instance can be handed to any content slot
 * expecting one.
 */
internal class PublicProfileAvatarContent(
    private val avatarUrl: String,
    private val displayName: String,
    private val authorProfile: Boolean,
    private val onAvatarClick: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The author's own avatar is not clickable
        ProfilePartPublicProfileAvatar(
            avatarUrl,
            displayName,
            Modifier.fillMaxSize(),
            if (authorProfile) null else onAvatarClick
        )
    }
}
