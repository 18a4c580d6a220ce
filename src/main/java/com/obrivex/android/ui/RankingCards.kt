package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.defaultRankingDays
import com.obrivex.android.runtime.provideAppRuntime
import kotlin.coroutines.cancellation.CancellationException

/** The number a shelf ranks by, as the row shows it. */
private fun rankingValue(listing: AppListing, shelf: RankingShelf): String = when (shelf) {
    RankingShelf.New -> listing.publishedAt.take(10)
    RankingShelf.Updates -> "${listing.rankingUpdateDays ?: 0} 天"
    RankingShelf.Likes, RankingShelf.Dirt -> "%.1f%%".format(listing.rankingVotePercent ?: 0.0)
    RankingShelf.Downloads -> (listing.rankingMetricValue ?: listing.downloads.toDouble()).toLong().toString()
    RankingShelf.Hot -> (listing.rankingMetricValue ?: 0.0).toLong().toString()
}

/** One of the top three: a cover with the rank, title, author and the shelf's value. */
@Composable
internal fun RankingFeaturedCard(
    rank: Int,
    listing: AppListing,
    shelf: RankingShelf,
    previewPlaybackEnabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(AppPalette.surfaceMuted).clickable(onClick = onClick),
    ) {
        AsyncImage(
            model = listing.coverUrl.ifBlank { listing.iconUrl },
            contentDescription = listing.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        )
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("No.$rank", fontWeight = FontWeight.Black, color = AppPalette.accent, modifier = Modifier.width(56.dp))
            Column(Modifier.weight(1f)) {
                Text(listing.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listing.authorName, fontSize = 12.sp, color = AppPalette.textSecondary, maxLines = 1)
            }
            RankingValue(shelf.icon, "${shelf.metricLabel} ${rankingValue(listing, shelf)}")
        }
    }
}

/** A ranked row from rank four down. */
@Composable
internal fun RankingWorkRow(
    rank: Int,
    listing: AppListing,
    shelf: RankingShelf,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$rank", fontWeight = FontWeight.Bold, color = AppPalette.textSecondary, modifier = Modifier.width(32.dp))
        AsyncImage(
            model = listing.iconUrl,
            contentDescription = listing.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)),
        )
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(listing.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(listing.categoryName.ifBlank { listing.authorName }, fontSize = 12.sp, color = AppPalette.textSecondary, maxLines = 1)
        }
        RankingValue(shelf.icon, rankingValue(listing, shelf))
    }
}

@Composable
private fun RankingValue(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = AppPalette.accent, modifier = Modifier.size(16.dp))
        Text(text, fontSize = 12.sp, color = AppPalette.textPrimary, modifier = Modifier.padding(start = 4.dp))
    }
}
