/*
 * Fills its container with the listing's icon, which Coil loads asynchronously and crops to fill,
 * and names the listing title in the content description.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil3.compose.AsyncImage

import com.obrivex.android.platform.AppListing

@Composable
internal fun WorkDetailAvatarContent(listing: AppListing) {
    AsyncImage(
        model = listing.iconUrl,
        contentDescription = "${listing.title} 图标",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}
