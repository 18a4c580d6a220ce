/*
 * Renders one creator work's detail card. It reads the work's id and status from the row, looks up
 * that id's entry in latest, works out whether the work counts as pending, and passes all of it,
 * with the shared states and callbacks, to WorksDisclosure inside a PortalCard.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obrivex.android.core.JsonValue

internal class CreatorDetailContent(
    private val row: JsonValue,
    private val latest: Map<String, JsonValue>,
    private val versionsState: MutableState<String?>,
    private val editingDetailsState: MutableState<String?>,
    private val creatorWeb: (String) -> Unit,
    private val selectWork: (String?) -> Unit,
    private val tabState: MutableState<String?>,
    private val select: (CreatorStudioSection) -> Unit,
    private val mutationState: MutableState<PortalMutation?>,
    private val reviews: PortalResource,
    private val vm: AppViewModel,
    private val refresh: () -> Unit,
) {
    @Composable
    fun ColumnScope.Render() {
        val id = row.text("id")
        val path = "/api/apps/${id.portalEncoded()}"
        val status = row.text("status")
        val value = latest[id]
        // DELETING overrides everything, so a work being deleted is never pending even if its
        // latest entry is flagged; otherwise PENDING_REVIEW or a pending flag on the latest entry
        // is enough.
        val pending = status != "DELETING" && (status == "PENDING_REVIEW" || value.flag("pending"))
        PortalCard {
            WorksDisclosure(
                row, value, pending, status, versionsState, id,
                editingDetailsState, creatorWeb, path, selectWork, tabState, select,
                mutationState, reviews, vm, refresh,
            )
        }
    }
}
