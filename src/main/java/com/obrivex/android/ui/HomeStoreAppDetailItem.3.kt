package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing

/**
 * The caller owns the expanded flag, so the card only reads and toggles it and does not keep its
 * own copy.
 */
@Composable
internal fun LazyItemScope.HomeStoreAppDetailItem(
    informationExpanded: MutableState<Boolean>,
    listing: AppListing,
    detailTags: List<String>,
    competitionTags: State<Set<String>>,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppCorners.card,
        color = Color(0xFFF9FAFB),
        border = BorderStroke(1.dp, Color(0xFFE9ECF2)),
        content = { HomeStoreAppDetailInfoBlock(informationExpanded, listing, detailTags, competitionTags) },
    )
    // The gap sits outside the Surface, so it takes no card colour or border and only separates
    // this card from the next list item.
    Spacer(Modifier.height(12.dp))
}
