/*
 * Renders a delete-confirmation button's label inside a row, adding a small spinner in the current
 * content colour while a deletion runs.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ConfirmationActionLabel(deletingPost: Boolean) {
    if (deletingPost) {
        // The spinner is sized to sit inline with the text, and the spacer keeps it off the
        // caption.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(7.dp))
    }
    // The same flag picks the caption, so the spinner and the "deleting" text always appear
    // together.
    Text(if (deletingPost) "删除中" else "确认删除")
}
