/*
 * Renders one page of a listing's media carousel. Video pages either play through
 * homeStorePreviewVideoSurface or show a static poster. Image pages load through Coil and open the
 * fullscreen viewer when tapped. Both the video and image paths write a width-to-height ratio into
 * the caller's mediaRatios, keyed by the asset URL. The shared fullscreenMediaIndexState holds the
 * open viewer's page index, or null when it is closed. Checking that state keeps the video from
 * playing behind the viewer.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset

@Composable
internal fun homeStoreMediaItemContent(
    isVideoPage: Boolean,
    page: Int,
    mediaPagerState: PagerState,
    item: AppMediaAsset,
    listing: AppListing,
    mediaRatios: SnapshotStateMap<String, Float>,
    fullscreenMediaIndexState: MutableState<Int?>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        if (isVideoPage) {
            // The video only plays on the settled page while no fullscreen viewer is open
            if (page == mediaPagerState.settledPage && !mediaPagerState.isScrollInProgress && fullscreenMediaIndexState.value == null) {
                homeStorePreviewVideoSurface(
                    item.url,
                    item.posterUrl.ifBlank { listing.coverUrl },
                    listing.title,
                    { mediaRatios[item.url] = it },
                )
            } else {
                // Mid-scroll, or on any page other than the settled one, a poster stands in for
                // the player. The listing cover is used when the asset's poster URL is blank.
                homeStoreMediaPoster(
                    item.posterUrl.ifBlank { listing.coverUrl },
                    listing.title,
                    true,
                )
            }
        } else {
            AsyncImage(
                model = item.url,
                contentDescription = item.caption.ifBlank { "${listing.title} 预览图 ${page + 1}" },
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { fullscreenMediaIndexState.value = page },
                contentScale = ContentScale.Fit,
                onSuccess = { state ->
                    val size = state.painter.intrinsicSize
                    if (size.width > 0f && size.height > 0f) {
                        // The ratio is stored only for a positive size, so a zero height never
                        // divides; a 1080×1920 image stores 0.5625.
                        mediaRatios[item.url] = size.width / size.height
                    }
                },
            )
        }
        // The badge follows currentPage, which can change during a swipe before settledPage does.
        // The badge can therefore move before the video starts.
        if (page == mediaPagerState.currentPage) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp),
                shape = AppCorners.card,
                color = Color.Black.copy(alpha = 0.62f),
                contentColor = Color.White,
            ) {
                // Opens this page in the fullscreen viewer
                Text(
                    modifier = Modifier
                        .clickable { fullscreenMediaIndexState.value = page }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    text = "${page + 1}",
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
    }
}
