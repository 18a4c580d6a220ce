/*
 * Renders the save button's label in semibold from the shared saving state: true shows "保存中" and
 * false shows "保存".
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class EditProfileSaveLabel(
    private val saving: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Because saving.value is read during composition, Compose redraws this label whenever the
        // state flips.
        Text(
            text = if (saving.value) "保存中" else "保存",
            fontWeight = FontWeight.SemiBold
        )
    }
}
