/*
 * Completion callback for a collection delete. The request result is ignored.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue

internal class PortalCloudDeleteConfirmed(
    private val refresh: () -> Unit,
    private val browse: MutableState<String?>
) : ((JsonValue) -> Unit) {
    override fun invoke(result: JsonValue) {
        // The selection is cleared before refresh runs, so browse no longer points at the deleted
        // entry.
        browse.value = null
        refresh()
    }
}
