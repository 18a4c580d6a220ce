/*
 * With a click handler, the text is parsed once per change and rendered as native nodes; without
 * one, the raw text goes to the plain document body.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun RestrictedMarkdownBody(
    text: String,
    imageUrls: List<String>,
    allowRestrictedMedia: Boolean,
    onImageClick: ((Int) -> Unit)?,
) {
    if (onImageClick != null) {
        val markdown = remember(text) { readCommunityDocument(text) }
        val images = remember(markdown) { documentImages(markdown) }
        // Passed URLs take precedence; only an empty list falls back to the document's own images.
        NativeDocumentNodes(
            nodes = markdown,
            images = imageUrls.ifEmpty { images },
            allowVideo = allowRestrictedMedia,
            onImage = onImageClick,
        )
        return
    }
    CommunityDocumentBody(content = text, allowVideo = allowRestrictedMedia)
}
