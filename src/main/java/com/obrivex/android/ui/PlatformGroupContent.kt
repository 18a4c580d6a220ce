/*
 * Renders three creator rows for the environment, cloud and token sections, with dividers between
 * neighbours; each row's lambda calls the shared select callback with its own section.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class PlatformGroupContent(private val select: (CreatorStudioSection) -> Unit) {
    @Composable
    fun ColumnScope.Content() {
        CreatorRow("平台环境配置", "配置环境 · 制作与云功能", Icons.Default.Tune) { select(CreatorStudioSection.Environment) }
        HorizontalDivider()
        CreatorRow("作品云服务", "玩家数据 · 后台规则", Icons.Default.Storage) { select(CreatorStudioSection.Cloud) }
        HorizontalDivider()
        // The tool-connection row maps to the Token section, and the last row has no divider after
        // it.
        CreatorRow("连接制作工具", "管理 AI 工具的发布授权", Icons.Default.Key) { select(CreatorStudioSection.Token) }
    }
}
