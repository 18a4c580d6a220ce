/*
 * Shows a creator work's action buttons according to its status: unpublish for published or
 * deploying works, relist for hidden ones, and permanent delete in every state. No button calls
 * the server itself. Each one only stores a PortalMutation (title, message, endpoint under the
 * work's API path, options) in the shared mutationState, and confirming and running it is left to
 * whatever reads that state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obrivex.android.core.JsonValue

internal class PortalDisclosureActions(
    private val state: String,
    private val row: JsonValue,
    private val path: String,
    private val pending: Boolean,
    private val reviews: PortalResource,
    private val versionsState: MutableState<String?>,
    private val selectWork: (String?) -> Unit,
    private val vm: AppViewModel,
    private val id: String,
    private val refresh: () -> Unit,
    private val mutationState: MutableState<PortalMutation?>,
) {
    @Composable
    fun ColumnScope.Render() {
        // Unpublish stays available while the work is still deploying, not only once it is live.
        if (state in setOf("PUBLISHED", "DEPLOYING")) {
            TextButton(
                onClick = remember(row, path) {
                    { mutationState.value = PortalMutation("下架作品", "「${row.text("name")}」将不再公开展示，托管网页也会停止访问。", "$path/unpublish") }
                },
                shape = AppCorners.control,
            ) { SoleDistributionHint() }
        }

        if (state == "HIDDEN") {
            TextButton(
                onClick = remember(row, path) {
                    { mutationState.value = PortalMutation("重新上架", "重新公开「${row.text("name")}」，并恢复可用的托管。", "$path/relist") }
                },
                enabled = !pending && reviews.data != null,
                shape = AppCorners.control,
            ) { RefreshActionLabel("重新上架") }
        }

        TextButton(
            onClick = remember(row, path, state, versionsState, selectWork, vm, id, refresh) {
                {
                    // A DELETING work gets the same endpoint with confirm=true; only the label
                    // changes to a retry.
                    mutationState.value = PortalMutation(
                        "永久删除作品",
                        """
                        确定永久删除「${row.text("name")}」？

                        该作品的线上内容、关联数据、所有历史版本及作品文件都将永久删除，删除后不可恢复。

                        以下内容会保留，不受本次删除影响：账号余额、历史账务记录，以及其他作品共用的文件。
                        """.trimIndent(),
                        "$path/permanent?confirm=true",
                        delete = true,
                        destructive = true,
                        confirmLabel = if (state == "DELETING") "重试永久删除" else "永久删除",
                        successMessage = "作品已永久删除",
                        onSuccess = {
                            // Leave the deleted work's detail view and clear its selection.
                            versionsState.value = null
                            selectWork(null)
                            vm.onCreatorWorkPermanentlyDeleted(id)
                            refresh()
                        },
                    )
                }
            },
            shape = AppCorners.control,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) {
            // This matches the dialog's confirmLabel, so a work stuck in DELETING shows a retry
            // both here and in the confirmation.
            Text(if (state == "DELETING") "重试永久删除" else "永久删除")
        }
    }
}
