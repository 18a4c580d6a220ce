/*
 * Two helpers for the Me tab's collection lists. The first is a tappable card that shows a
 * listing's picture, title and optional summary. The second turns a liked or saved entry into a
 * listing and passes it to the caller's open callback. The card clips to the card corners before
 * adding the click handler, so the ripple stays inside the rounded shape.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.MyActionItem

/** A work card of the Me tab's collections: cover (else icon), title and summary; [compact] drops the summary. */
@Composable
internal fun ConceptProfileWork(listing: AppListing, compact: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clip(AppCorners.card).clickable(onClick = onClick).padding(bottom = 6.dp)) {
        // The picture keeps a 16:10 box whatever the image's own size. Crop fills that box, and
        // the grey background shows through until the image has drawn.
        AsyncImage(
            model = listing.coverUrl.ifBlank { listing.iconUrl },
            contentDescription = listing.title,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 10f).clip(AppCorners.control).background(Color(0xFFF1F1F3)),
            contentScale = ContentScale.Crop,
        )
        // The title is held to one line and ends in an ellipsis, so cards in the same row keep the
        // same height above the summary.
        Text(listing.title, Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold, color = conceptInk, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The summary is left out both in compact mode and when it is blank, so an empty summary
        // takes no vertical space.
        if (!compact && listing.summary.isNotBlank()) {
            Text(listing.summary, color = creatorMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Opens the work a liked or saved entry names (the entry carries what the detail page starts with). */
internal fun openActionDetail(onOpenWork: (AppListing) -> Unit, item: MyActionItem) {
    // workDetailReference is given only the id, title, icon and cover. The summary is then set
    // with copy on the listing it returns.
    onOpenWork(workDetailReference(item.listingId, item.title, item.iconUrl, item.coverUrl).copy(summary = item.summary))
}
