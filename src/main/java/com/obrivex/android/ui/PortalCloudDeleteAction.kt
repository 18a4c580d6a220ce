/*
 * Delete handler that does not delete at once. It places a ServiceAction in the shared action
 * state: a DELETE request to itemPath, with a warning naming the row.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue

internal class PortalCloudDeleteAction(
    private val row: JsonValue,
    private val itemPath: String,
    private val refresh: () -> Unit,
    private val browse: MutableState<String?>,
    private val action: MutableState<ServiceAction?>
) : (() -> Unit) {
    override fun invoke() {
        action.value = ServiceAction(
            title = "删除集合",
            message = "永久删除 ${text(row, "name")} 及其中所有记录，无法撤销。依赖这些数据的作品功能可能失效。",
            path = itemPath,
            method = "DELETE",
            completed = (PortalCloudDeleteConfirmed(refresh, browse))
        )
    }
}
