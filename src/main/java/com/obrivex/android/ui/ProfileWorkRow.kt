/*
 * Lays out one row of profile work cards. Each MyActionItem is built into a work reference for
 * ConceptProfileWork, with its summary added by copy. A tap goes through openActionDetail with
 * onOpenWork.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.MyActionItem

internal class ProfileWorkRow(
    private val onOpenWork: (AppListing) -> Unit
) {
    @Composable
operator fun invoke(
    row: List<MyActionItem>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each card gets weight 1f, so two items each take half the width left after the 8dp gap,
        // and more items split it further.
        row.forEach { item ->
            ConceptProfileWork(
                workDetailReference(
                    id = item.listingId,
                    title = item.title,
                    iconUrl = item.iconUrl,
                    coverUrl = item.coverUrl
                ).copy(summary = item.summary),
                false,
                Modifier.weight(1f)
            ) {
                // The handler gets the original item, not the built reference, along with
                // onOpenWork.
                openActionDetail(onOpenWork, item)
            }
        }
        // A lone item keeps half the width instead of stretching across the row
        if (row.size == 1) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
}
