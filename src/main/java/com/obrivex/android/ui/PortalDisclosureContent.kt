/*
 * Supplies disclosure bodies for portal screens: analytics help hints, a concept explanation,
 * service details with action buttons, and a note with its time. Each service button gets an
 * action from mutationAction, logsAction or recoveryAction, cached with remember.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obrivex.android.core.JsonValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PortalDisclosureContent(
    value: JsonValue,
    supported: Boolean,
) {
    PortalHint("轻触或横向滑动图表查看数值。周、月仅汇总所选日期。")
    if (text(value, "historyAvailableFrom").isNotBlank()) {
        PortalHint("完整区间记录从 ${text(value, "historyAvailableFrom")} 起保留。更早的缺失记录显示“—”。")
    }
    if (!supported) PortalHint("当前仅支持近 7 / 30 / 90 天访问历史；区间互动与单作品统计暂未提供。")
}

/**
 * Implements the composable function type directly, so an instance can be passed wherever a
 * ColumnScope content lambda is expected.
 */
internal class PortalConceptDisclosureContent(private val concept: JsonValue) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope): Unit = with(scope) {
        // Draws meanings, then question and answer, then each detail as a title plus hint, in that
        // order.
        concept.get("meanings").rows().forEach { meaning -> PortalHint(meaning.text("text")) }
        Text(concept.text("question"))
        PortalHint(concept.text("answer"))
        concept.get("details").rows().forEach { detail ->
            Text(detail.text("title"))
            PortalHint(detail.text("text"))
        }
    }
}

@Composable
internal fun ColumnScope.PortalDisclosureContent(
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
    // A value shaped like YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM.
    if (text(row, "lastSyncedAt").isNotBlank()) PortalHint("最近同步：" + text(row, "lastSyncedAt").replace('T', ' ').take(16))
    PortalActions {
        // Because && binds tighter than ||, the stop button shows for mutable rows that are
        // active, or legacy with a state other than STOPPED; a legacy STOPPED row that is not
        // active hides it.
        if (mutable && (active || legacy && state != "STOPPED")) TextButton(remember(name, path) { mutationAction(name, path, mutation) }, shape = AppCorners.control) { Text("停止服务") }
        // Disabled while result is loading, so a refresh cannot start on top of one in progress.
        TextButton(refresh, enabled = !result.loading, shape = AppCorners.control) { Text("刷新状态") }
        TextButton(remember(logs, id) { logsAction(id, logs) }, shape = AppCorners.control) { Text("加载日志") }
        if (recovery == null && mutable) TextButton(remember(name, path) { recoveryAction(name, path, mutation) }, shape = AppCorners.control) { Text("申请恢复授权") }
    }
}

private class PortalNoteDisclosureContent(private val row: JsonValue) {
    @Composable
    fun ColumnScope.PortalDisclosure() {
        Text(text(row, "content"), fontSize = 14.sp)
        PortalHint(portalTime(text(row, "createdAt")))
    }
}
