/*
 * Shows the display name as one bold 21sp line in conceptInk, cut with an ellipsis when it is too
 * long.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class PublicProfileNameContent(
    private val displayName: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keeping it to a single line holds the name at one 25sp line height, however long it is.
        Text(
            text = displayName,
            color = conceptInk,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 25.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
