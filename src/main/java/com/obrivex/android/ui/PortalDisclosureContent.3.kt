package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obrivex.android.core.JsonValue

@Composable
private fun ColumnScope.PortalDisclosureContent(
    row: JsonValue?,
    mutable: Boolean,
    active: Boolean,
    legacy: Boolean,
    state: String,
    name: String,
    path: String,
    result: PortalResource,
    refresh: () -> Unit,
    logs: MutableState<String?>,
    id: String,
    recovery: JsonValue?,
    mutation: MutableState<PortalMutation?>
) {
    PortalHint("刷新状态不会更新作品包。")
    PortalHint("更新：" + updated(row))
    // An ISO timestamp like yyyy-MM-ddTHH:mm:ss becomes "yyyy-MM-dd HH:mm"; take(16) drops seconds
    // and any zone.
    if (text(row, "lastSyncedAt").isNotBlank()) PortalHint("最近同步：" + text(row, "lastSyncedAt").replace('T', ' ').take(16))
    PortalActions {
        // && binds tighter than ||, so stopping is offered when mutable and either active, or
        // legacy and not yet STOPPED.
        if (mutable && (active || legacy && state != "STOPPED")) TextButton(remember(name, path) { mutationAction(name, path, mutation) }, shape = AppCorners.control) { Text("停止服务") }
        // Disabled while loading, so repeated taps cannot stack refreshes.
        TextButton(refresh, enabled = !result.loading, shape = AppCorners.control) { Text("刷新状态") }
        TextButton(remember(logs, id) { logsAction(id, logs) }, shape = AppCorners.control) { Text("加载日志") }
        // Shown only when mutable and no recovery exists yet.
        if (recovery == null && mutable) TextButton(remember(name, path) { recoveryAction(name, path, mutation) }, shape = AppCorners.control) { Text("申请恢复授权") }
    }
}
