/*
 * Builds a card of guidance on connecting outside tools: two hint paragraphs, then buttons that
 * pass CreatorStudioSection.Token or CreatorStudioSection.Billing to the caller's select callback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.toolConnectionItem(
    select: (CreatorStudioSection) -> Unit
) {
    PortalCard("连接信任的制作工具") {
        PortalHint("自己在网页上传作品可以跳过工具连接。制作工具接入官方能力时使用授权码；它不是登录验证码、作品包或模型密钥，也不能替代创作者认证和作品审核。")
        PortalHint("创建授权 → 在电脑工具中登录 → 核对连接、工具版本与作品检查结果。连接任务到此停止；后续上传从发布作品入口继续，最终由你在页面手动提交。授权码仅在创建时显示；不用时停止授权，已发布作品保留。")
        TextButton(
            onClick = { select(CreatorStudioSection.Token) },
            shape = AppCorners.control
        ) { Text("连接制作工具") }
        // This second button leads to Billing rather than to another connection step. It uses the
        // same corner shape as the first button.
        TextButton(
            onClick = { select(CreatorStudioSection.Billing) },
            shape = AppCorners.control
        ) { Text("按任务需要查看额度") }
    }
}
