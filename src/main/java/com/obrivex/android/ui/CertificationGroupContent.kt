/*
 * Renders two creator rows in a column with one divider between them; each row's trailing lambda
 * hands a fixed CreatorStudioSection to the caller's select callback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class CertificationGroupContent(private val select: (CreatorStudioSection) -> Unit) {
    @Composable
    fun ColumnScope.Content() {
        CreatorRow("创作者认证", "认证资料与发布权限", Icons.Default.Verified) { select(CreatorStudioSection.Verification) }
        HorizontalDivider()
        // No divider follows the last row.
        CreatorRow("模型用量", "开放状态与说明", Icons.Default.DataUsage) { select(CreatorStudioSection.Billing) }
    }
}
