/*
 * Shows a remote image fitted inside a top-start box and reports its decoded width and height, or
 * a failure, through callbacks. If animated is set and the path ends in .gif or .webp, a same-size
 * animation overlay is stacked on top.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import java.util.Locale

@Composable internal fun DocumentImage(url: String, description: String, modifier: Modifier, animated: Boolean = true, original: Boolean = false, onSize: (Int, Int) -> Unit = { _, _ -> }, onError: () -> Unit = {}) = Box(modifier, contentAlignment = Alignment.TopStart) {
    AsyncImage(
        model = if (original) OriginalMediaImage(url) else url,
        contentDescription = description,
        onSuccess = { state -> onSize(state.result.image.width, state.result.image.height) },
        onError = { onError() },
        contentScale = ContentScale.Fit,
        modifier = Modifier.matchParentSize(),
    )
    // The query and fragment are dropped and case is folded with the root locale, so "A.GIF?x=1#t"
    // still counts as a gif.
    val urlPath = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
    if (animated && (urlPath.endsWith(".gif") || urlPath.endsWith(".webp"))) DocumentAnimationOverlay(url, Modifier.matchParentSize())
}
