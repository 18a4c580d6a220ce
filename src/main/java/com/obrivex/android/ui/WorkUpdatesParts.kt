package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppVersionRecord

// Pieces of a work's update timeline (WorkUpdates.kt) written from their calls there and in
// WorkUpdatesContentRenderEntry / WorkUpdatesContentRenderPost.

/** An update opened for reading: a version's notes, or a post's title until its content loads by [postId]. */
data class UpdateReading(
    val title: String,
    val body: String = "",
    val versionName: String = "",
    val publishedAt: String = "",
    val postId: String? = null,
)

/** A post's pictures in a row, at most [maxImages]; compact ones are smaller. */
@Composable
internal fun CommunityPostImages(urls: List<String>, compact: Boolean, maxImages: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        urls.take(maxImages).forEach { url ->
            AsyncImage(url, null, Modifier.size(if (compact) 64.dp else 96.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
        }
    }
}
