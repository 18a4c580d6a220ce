/*
 * Renders one image block of a community document full-size and fitted, and writes the loaded
 * image's width-to-height ratio into caller-owned state so the caller can size its container. When
 * more than one URL is given, a top-right badge shows the position.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

@Composable
internal fun ImageBlockContent(
    block: CommunityMarkdownBlock,
    imageRatio: MutableState<Float>,
    imageUrls: List<String>,
    currentImageIndex: Int,
) {
    Box(Modifier.fillMaxSize()) {
        // The cast throws if the block is not an Image, so callers must pass only image blocks.
        val image = block as CommunityMarkdownBlock.Image
        val url = image.url; val alt = image.alt
        // Stores the loaded image's aspect ratio once its size is known
        val label = alt.ifBlank { "帖子图片" }; val onSuccess = remember(imageRatio) { { success: AsyncImagePainter.State.Success -> success.result.image.run { if (width > 0 && height > 0) imageRatio.value = width.toFloat() / height.toFloat() } } }
        // A blank alt falls back to a fixed label; zero-sized results are skipped, and an 800x600
        // image stores 1.333.
        AsyncImage(url, label, Modifier.fillMaxSize(), onSuccess = onSuccess, contentScale = ContentScale.Fit)
        // The index is zero-based, so index 2 of 5 shows "3/5".
        if (imageUrls.size > 1) Surface(Modifier.align(Alignment.TopEnd).padding(8.dp), shape = AppCorners.control, color = Color.Black.copy(alpha = 0.46f)) { Text("${currentImageIndex + 1}/${imageUrls.size}", Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp) }
    }
}
