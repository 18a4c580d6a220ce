/*
 * Defines the kinds of feed entry and hands the drawing of one entry to a composable the caller
 * supplies.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppVersionRecord

// 更新 feed 的条目类型。
sealed class WorkUpdateEntry {
    data class Version(val version: AppVersionRecord) : WorkUpdateEntry()
}

// 以调用方提供的 renderEntry 渲染单条 entry。
@Composable
internal fun WorkUpdateEntryContent(
    entry: WorkUpdateEntry,
    renderEntry: @Composable (WorkUpdateEntry) -> Unit,
) {
    // Draws nothing itself; what appears depends entirely on renderEntry.
    renderEntry(entry)
}
