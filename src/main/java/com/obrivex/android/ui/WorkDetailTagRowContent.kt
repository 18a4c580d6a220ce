/*
 * Draws one tag as a padded "# tag" label, in Brand.orange and SemiBold for competition tags,
 * otherwise the theme's onSurfaceVariant colour at normal weight.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WorkDetailTagRowContent(
    tag: String,
    isCompetition: Boolean,
) {
    // Colour and weight switch on the same flag, so a tag is styled wholly one way or the other.
    Text(
        text = "# $tag",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (isCompetition) Brand.orange else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = if (isCompetition) FontWeight.SemiBold else FontWeight.Normal,
    )
}
