/*
 * Renders the user's avatar: when a user is logged in and has a URL, Coil loads it asynchronously,
 * filling and cropping to its bounds. Otherwise DefaultUserAvatar is shown.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

private class SideMenuAvatarContent(
    private val avatarUrl: String?,
    private val loggedIn: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank URL falls back even when logged in, and a URL is ignored once logged out.
        if (!avatarUrl.isNullOrBlank() && loggedIn) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = "头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            DefaultUserAvatar(Modifier.fillMaxSize())
        }
    }
}

@Composable
internal fun AppSideMenuAvatarContent(avatarUrl: String?, loggedIn: Boolean) = SideMenuAvatarContent(avatarUrl, loggedIn)()
