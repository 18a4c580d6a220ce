/*
 * Shows a list of image URLs full screen on black, one per page of a horizontal pager, with a
 * 1-based page counter at the top and a close button in the top corner. Each page's zoomable image
 * reports whether it is zoomed, and that single flag switches swiping off so a pan inside a zoomed
 * image does not turn the page.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Full-screen viewer of a post's or comment's images, opened at [index]; a zoomed image holds the pager still. */
@Composable
internal fun CommunityImageViewerDialog(images: List<String>, index: Int, onDismiss: () -> Unit) {
    // Besides showing nothing, this return keeps the clamp below valid: with an empty list
    // lastIndex is -1, and coerceIn(0, -1) would throw.
    if (images.isEmpty()) return
    // The start index is clamped to the list: index 7 with 3 images opens page 2, and -1 opens
    // page 0.
    val pager = rememberPagerState(initialPage = index.coerceIn(0, images.lastIndex)) { images.size }
    // One flag shared by all pages; whichever page's image last reported its zoom sets it.
    var zoomed by remember { mutableStateOf(false) }
    DetailMediaFullscreenDialog(onClose = onDismiss) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(pager, Modifier.fillMaxSize(), userScrollEnabled = !zoomed) { page ->
                ZoomableDetailImage(images[page], "图片 ${page + 1}", page == pager.currentPage, {}, { zoomed = it })
            }
            // The counter is 1-based and follows the settled current page, so the second of three
            // images reads "2/3".
            Text("${pager.currentPage + 1}/${images.size}", Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(16.dp), color = Color.White)
            IconButton(onDismiss, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) {
                Icon(Icons.Default.Close, "关闭", tint = Color.White)
            }
        }
    }
}
