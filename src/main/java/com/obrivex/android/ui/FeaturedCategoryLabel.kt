/*
 * Shows a listing's category name as a one-line semibold label with small padding, using a fixed
 * placeholder text when the name is blank.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing

/**
 * Blank includes whitespace-only names, so those also get the placeholder.
 */
@Composable
private fun FeaturedCategoryLabel(listing: AppListing) {
    Text(
        text = listing.categoryName.ifBlank { "作品" },
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color(0xFF27210B),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
