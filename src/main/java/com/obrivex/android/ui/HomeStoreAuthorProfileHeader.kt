/*
 * Builds the header item of an author's profile list as a lambda that a lazy list runs in its item
 * scope, so the caller passes this value straight into an item slot. Missing data gets shown
 * defaults: a blank handle shows "—", otherwise "@" is put in front, null avatar and banner URLs
 * become empty strings, and a blank bio becomes a fixed placeholder text. Creator verification is
 * false whenever profile is null. The follower and following counts are also null in that case.
 * The back button, the "more" button and the follow and message row are wired straight to the
 * callbacks and to the moreMenuOpen state from the caller.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.UserSocialProfile

// Header item of the author profile list: profile header, creator verification and, for other authors, follow/message actions.
internal fun `HomeStoreAuthorProfileHeader`(authorHandle: String, bio: String, ownProfile: Boolean, authorName: String, avatarUrl: String?, bannerUrl: String?, profile: UserSocialProfile?, followed: Boolean, mutual: Boolean, onToggleFollow: () -> Unit, onMessage: () -> Unit, moreMenuOpen: MutableState<Boolean>, onClose: () -> Unit, receivedLikes: Long?): @Composable LazyItemScope.() -> Unit = {
    `PublicProfileHeader`(
        name = authorName,
        handle = authorHandle.takeIf { it.isNotBlank() }?.let { "@$it" } ?: "—",
        avatarUrl = avatarUrl.orEmpty(),
        bannerUrl = bannerUrl.orEmpty(),
        bio = bio.ifBlank { "这位创作者还没有填写个人简介。" },
        topStartOverlay = {
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(start = 10.dp, top = 7.dp).size(48.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
        // Other authors' profiles get a "more" button that opens the menu.
        topEndOverlay = if (!ownProfile) {
            {
                // The "more" button sits on a translucent white circle in the top-end corner.
                // statusBarsPadding pushes it below the status bar inset in the same way as the
                // back button in the opposite corner, since the header is drawn with an immersive
                // top bar.
                Surface(
                    modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 7.dp, end = 10.dp),
                    shape = CircleShape,
                    color = Color.White.copy(alpha = 0.72f),
                    contentColor = AppPalette.textPrimary,
                ) {
                    // This only sets the shared flag to true. Whoever reads moreMenuOpen is
                    // responsible for showing the menu and for setting the flag back to false,
                    // because this button never clears it.
                    IconButton(onClick = { moreMenuOpen.value = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                }
            }
        } else null,
        metrics = {
            PublicAuthorMetrics(receivedLikes, profile?.followingCount, profile?.followerCount)
        },
        immersiveTopBar = true,
    )
    PublicCreatorVerification(profile != null && profile.creatorVerified)
    if (!ownProfile) {
        // The same callback is wired to the follow button whether followed is true or false. So
        // the caller decides whether a tap follows or unfollows, and followed and mutual only tell
        // the row what state to show.
        PublicAuthorActions(followed, mutual, onFollow = onToggleFollow, onMessage = onMessage)
    }
}
