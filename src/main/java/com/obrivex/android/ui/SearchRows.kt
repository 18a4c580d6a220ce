/*
 * Compose pieces for the search screen: work and creator rows, a creator tile, a two-column
 * featured grid, a section header, and the loading and paging controls. Each piece draws from the
 * AppListing or SearchCreator it is given and reports taps through its callbacks. SearchLoadState
 * and SearchMore read the same SearchContentState and split it between them. The first shows a
 * spinner, or an error with retry; the second offers the next page only when neither of those is
 * showing.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.SearchCreator

/** A found work: icon, title, author and category; a highlighted row stands out on the accent tint. */
@Composable
internal fun SearchWorkRow(listing: AppListing, onOpenWork: (AppListing) -> Unit, highlightMatches: Boolean = false) {
    // The clip comes before the background so the tint gets rounded corners, and clickable comes
    // before padding so the 8dp margin also takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (highlightMatches) AppPalette.accentSoft else AppPalette.surface)
            .clickable { onOpenWork(listing) }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(listing.iconUrl, listing.title, Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(listing.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining. Author A with category B gives "A · B", a
            // blank category gives just "A", and when both are blank the line is empty.
            Text(listOf(listing.authorName, listing.categoryName).filter { it.isNotBlank() }.joinToString(" · "),
                fontSize = 12.sp, color = AppPalette.textSecondary, maxLines = 1)
        }
    }
}

@Composable
internal fun SearchWorkRows(items: List<AppListing>, onOpenWork: (AppListing) -> Unit, highlightMatches: Boolean = false) {
    // Every row gets the same highlight flag, so a highlighted list tints all of its rows.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { items.forEach { SearchWorkRow(it, onOpenWork, highlightMatches) } }
}

/** A found creator: avatar, name and summary. */
@Composable
internal fun SearchCreatorRow(creator: SearchCreator, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The muted circle is drawn under the image and shows wherever the avatar has not painted.
        AsyncImage(creator.avatar, creator.name, Modifier.size(44.dp).clip(CircleShape).background(AppPalette.surfaceMuted), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(creator.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
            if (creator.summary.isNotBlank()) Text(creator.summary, fontSize = 12.sp, color = AppPalette.textSecondary, maxLines = 1)
        }
    }
}

/** A creator as a tile of the landing page's creator strip. */
@Composable
internal fun SearchCreatorTile(creator: SearchCreator, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(creator.avatar, creator.name, Modifier.size(52.dp).clip(CircleShape).background(AppPalette.surfaceMuted), contentScale = ContentScale.Crop)
        Text(creator.name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}

/** Two works side by side with their covers. */
@Composable
internal fun SearchFeaturedGrid(works: List<AppListing>, onOpenWork: (AppListing) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        works.forEach { work ->
            Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable { onOpenWork(work) }) {
                AsyncImage(work.coverUrl.ifBlank { work.iconUrl }, work.title, Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentScale = ContentScale.Crop)
                Text(work.title, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.padding(6.dp))
            }
        }
        // Each work takes an equal weight, and with fewer than two works, spacers of the same
        // weight fill the gap so a single work keeps half the row. One work adds one spacer and no
        // works add two; with three or more works no spacer is added and all of them share the
        // row.
        repeat(2 - works.size.coerceAtMost(2)) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
internal fun SearchSectionHeader(title: String, icon: ImageVector, actionText: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = AppPalette.accent, modifier = Modifier.size(18.dp))
        // The weighted title pushes the optional action button to the row's end, and a null
        // actionText means no button at all.
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(start = 6.dp))
        if (actionText != null) TextButton(onClick = onAction) { Text(actionText, fontSize = 13.sp) }
    }
}

/** Loading, or the error with a retry; nothing once loaded. */
@Composable
internal fun <T> SearchLoadState(state: SearchContentState<T>, onRetry: () -> Unit) {
    // Loading is checked first, so a state that is loading and also holds an error shows only the
    // spinner. When neither is set, nothing is drawn.
    when {
        state.loading -> CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp))
        state.error != null -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(state.error, fontSize = 13.sp, color = AppPalette.danger, modifier = Modifier.weight(1f))
            TextButton(onClick = onRetry) { Text("重试") }
        }
    }
}

/** The control that loads the next page while there is one. */
@Composable
internal fun <T> SearchMore(state: SearchContentState<T>, onMore: () -> Unit) {
    // The button hides while a page is loading or an error is shown. This keeps it apart from
    // SearchLoadState's spinner and retry, and stops this control from asking for another page
    // during a load.
    if (state.hasMore && !state.loading && state.error == null) {
        TextButton(onClick = onMore, modifier = Modifier.fillMaxWidth()) { Text("加载更多") }
    }
}
