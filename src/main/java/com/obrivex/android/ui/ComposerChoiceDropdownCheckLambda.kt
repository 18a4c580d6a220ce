/*
 * Draws a check icon beside a dropdown option only when that option's value equals the selected
 * value; otherwise it draws nothing, so the slot stays empty.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Check mark shown only next to the selected option.
internal class ComposerChoiceDropdownCheckLambda(
    private val value: String,
    private val selected: String,
) {

    @Composable
    operator fun invoke() {
        // Plain string equality decides selection, so two options that share a value both show the
        // check.
        if (value == selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
