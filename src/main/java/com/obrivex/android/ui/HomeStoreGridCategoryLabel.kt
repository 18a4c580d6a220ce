/*
 * Renders the category name of one AppListing as a small 10 sp label in the theme's primary
 * colour, prefixed with "# "; it holds no state of its own.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppListing

@Composable
internal fun HomeStoreGridCategoryLabel(
    listing: AppListing,
) {
    Text(
        text = "# ${listing.categoryName}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 10.sp,
    )
}
