package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImage

/** A round user avatar of [size]; a blank url shows the bundled default avatar. */
@Composable
fun ObriVexAvatar(url: String, size: Dp) {
    if (url.isBlank()) {
        DefaultUserAvatar(Modifier.size(size))
    } else {
        AsyncImage(url, null, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    }
}
