/*
 * Click handler that writes the row's "name" text into browse, so that value becomes the current
 * browse selection.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue

internal class PortalCloudBrowseSelect(
    private val row: JsonValue,
    private val browse: MutableState<String?>
) : (() -> Unit) {
    override fun invoke() {
        browse.value = text(row, "name")
    }
}
