/*
 * Draws a listing's category and comma-separated tags as small muted rounded chips, category
 * first.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing

/** A discovery card's tags as small chips: its category first, then the work's own tags. */
@Composable
internal fun DiscoveryWorkTagItems(listing: AppListing) {
    // Tags are trimmed, blanks dropped and repeats removed keeping the first, so category "Tools"
    // with tags "Tools, a,,b" gives Tools, a, b.
    val tags = (listOf(listing.categoryName) + listing.tags.split(',')).map(String::trim).filter(String::isNotEmpty).distinct()
    // The chips are emitted with no container of their own, so the caller's layout places them.
    tags.forEach { tag ->
        Text(
            tag,
            fontSize = 11.sp,
            color = AppPalette.textSecondary,
            modifier = Modifier.background(AppPalette.surfaceMuted, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
