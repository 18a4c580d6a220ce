/*
 * Builds one page of the listing's media pager by taking the asset at the page index, classifying
 * it, and passing it to homeStoreMediaItemContent inside a dark rounded card. The page must be a
 * valid index into detailMedia, or the lookup throws.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset

@Composable
internal fun homeStoreMediaPagerPage(
    page: Int,
    detailMedia: List<AppMediaAsset>,
    mediaPagerState: PagerState,
    listing: AppListing,
    mediaRatios: SnapshotStateMap<String, Float>,
    fullscreenMediaIndexState: MutableState<Int?>,
) {
    val item = detailMedia[page]
    // Any type containing VIDEO in any letter case, such as "video/mp4", counts as a video page;
    // every other asset renders as an image.
    val isVideoPage = item.type.contains("VIDEO", ignoreCase = true)
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = AppCorners.card,
        color = Color(0xFF111318),
    ) {
        homeStoreMediaItemContent(
            isVideoPage,
            page,
            mediaPagerState,
            item,
            listing,
            mediaRatios,
            fullscreenMediaIndexState,
        )
    }
}
