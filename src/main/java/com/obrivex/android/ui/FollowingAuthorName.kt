/*
 * Shows an author name on a single line, so a long name is cut with an ellipsis instead of
 * wrapping.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

private class FollowingAuthorName(
    private val name: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
