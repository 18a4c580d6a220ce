/*
 * Shows up to three comment image thumbnails side by side, each with an optional insert button,
 * and opens a full-screen viewer when one is tapped. The tapped index is kept in Compose state.
 * While it is non-null, CommunityImageViewerDialog is shown over the whole list, and dismissing
 * the dialog sets the index back to null.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CommentImages(images: List<String>, onImageClick: ((String) -> Unit)? = null) {
    // The state is keyed on images, so a new list closes any open preview and an index from the
    // old list is never reused.
    var preview by remember(images) { mutableStateOf<Int?>(null) }
    if (images.isNotEmpty()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // take keeps the original positions, so index 2 here is also index 2 in the full list
            // that the viewer receives.
            images.take(3).forEachIndexed { index, url ->
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    DocumentImage(
                        url = url,
                        description = "评论图片 ${index + 1}",
                        modifier = Modifier
                            .sizeIn(maxWidth = 120.dp)
                            .fillMaxWidth()
                            .height(100.dp)
                            .clickable { preview = index }
                    )
                    // The button appears only when a callback is passed, and it hands back the URL
                    // rather than the index.
                    onImageClick?.let { click ->
                        TextButton(onClick = { click(url) }) { Text("插入评论") }
                    }
                }
            }
        }
    }
    preview?.let { CommunityImageViewerDialog(images, it) { preview = null } }
}
