/*
 * Chooses between a remote image and a default drawing for a user's avatar, loading the remote one
 * through Coil's AsyncImage.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.obrivex.android.platform.UserSocialProfile

/** A user's avatar filling its slot, clipped round; the default avatar when there is none. */
@Composable
internal fun ProfileSocialUserAvatar(user: UserSocialProfile) {
    // A blank or whitespace-only URL counts as missing; otherwise the image is cropped to fill the
    // slot and uses the nickname as its description.
    if (user.avatarUrl.isNotBlank()) {
        AsyncImage(model = user.avatarUrl, contentDescription = user.nickname, modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
    } else {
        DefaultUserAvatar(Modifier.fillMaxSize())
    }
}
