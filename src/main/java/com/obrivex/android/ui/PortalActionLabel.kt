/*
 * Draws an action's label as text in a row, taking the label field from the JSON action it holds.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrivex.android.core.JsonValue

internal class PortalActionLabel(private val action: JsonValue) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = with(scope) {
        // The label is read on each composition, not once when the object is built.
        Text(action.text("label"))
    }
}
