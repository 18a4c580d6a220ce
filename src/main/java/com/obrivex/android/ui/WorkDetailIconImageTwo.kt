/*
 * Draws the listing's icon through Coil's AsyncImage, cropped to fill all available space, with a
 * content description built from the listing title.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil3.compose.AsyncImage

import com.obrivex.android.platform.AppListing

@Composable
internal fun WorkDetailIconImageTwo(listing: AppListing) {
    AsyncImage(
        model = listing.iconUrl,
        contentDescription = "${listing.title} 图标",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}
