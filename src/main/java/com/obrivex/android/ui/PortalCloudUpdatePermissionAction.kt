/*
 * Permission handler that places a PUT ServiceAction to itemPath in the shared action state. The
 * body carries readRule and writeRule, and the message warns that the named row's access changes
 * immediately.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue

internal class PortalCloudUpdatePermissionAction(
    private val row: JsonValue,
    private val itemPath: String,
    private val nextRead: MutableState<String>,
    private val nextWrite: MutableState<String>,
    private val refresh: () -> Unit,
    private val action: MutableState<ServiceAction?>
) : (() -> Unit) {
    override fun invoke() {
        action.value = ServiceAction(
            title = "更新权限",
            message = "新的读写权限会立即影响 ${text(row, "name")} 的访问。",
            path = itemPath,
            method = "PUT",
            body = fields(
                "readRule" to nextRead.value,
                "writeRule" to nextWrite.value
            ),
            completed = (PortalCloudRefreshAfterUpdate(refresh))
        )
    }
}
