/*
 * Draws one creator-work row as an elevated card with two side-by-side buttons. One opens the
 * portal's publish page to edit the row's id, and the other previews the work. Both read the row's
 * JSON fields on each composition. The latest map, keyed by work id, can also lock editing through
 * its pending flag.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.CreatorWork
import com.obrivex.android.platform.parseCreatorWork

internal class WorkRowSurface(
    val creatorWeb: (String) -> Unit,
    val row: JsonValue,
    val latest: Map<String, JsonValue>,
    val selectWork: (String?) -> Unit,
    val preview: (CreatorWork) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Surface(shadowElevation = 3.dp) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Editing is locked for any of the four listed statuses, or when latest[id] has
                // pending set, so even a PUBLISHED row is locked while pending.
                val terminal = text(row, "status") in setOf("DEPLOYING", "ARCHIVED", "DELETING", "PENDING_REVIEW") || flag(latest[text(row, "id")], "pending")
                OutlinedButton(
                    { creatorWeb("/publish?edit=" + (portalEncoded(text(row, "id")))) },
                    Modifier.weight(1f).heightIn(min = 50.dp),
                    enabled = !(terminal),
                    shape = AppCorners.control
                ) { Text("开放编辑", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // Play is enabled only for PUBLISHED rows, and WEB apps also need a runUrl that
                // safePortalUrl accepts; other app types skip the URL check.
                Button(
                    {
                        // The selection is cleared before the parsed row is handed to preview.
                        selectWork(null)
                        // Site-relative paths are resolved against the portal host
                        preview(parseCreatorWork(row) { if (it.startsWith("/")) "https://www.creator-portal.example$it" else it })
                    },
                    Modifier.weight(1.4f).heightIn(min = 50.dp),
                    enabled = text(row, "status") == "PUBLISHED" && (text(row, "appType") != "WEB" || safePortalUrl(text(row, "runUrl")) != null),
                    shape = AppCorners.control
                ) { Text("进入游戏", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}
