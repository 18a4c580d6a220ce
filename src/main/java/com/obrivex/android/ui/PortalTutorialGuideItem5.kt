/*
 * Builds one lazy-list card of publishing guidance: two hint paragraphs, then three text buttons.
 * Each button hands a different CreatorStudioSection to the caller's select callback, so the card
 * holds no state and leaves navigation to whoever supplies that callback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.publishGuideItem(
    select: (CreatorStudioSection) -> Unit
) {
    PortalCard("从做好的作品，到别人能用到") {
        PortalHint("安装 CLI，让 AI 阅读 SDK 文档并按实际需求适配功能；准备 H5、Windows、Android 或 macOS 成品，在电脑直接上传。无需先选作品类型或更新类型。")
        PortalHint("保留构建与验证记录，准备素材并核对预览；完成实名认证后手动提交审核，审核通过后核对线上版本并试玩。更新作品从我的作品选定原作品后进入表单。")
        // The buttons appear in this order on screen: Environment, Publish, then Deployments. All
        // three share AppCorners.control so their shapes match.
        TextButton(
            onClick = { select(CreatorStudioSection.Environment) },
            shape = AppCorners.control
        ) { Text("创建 SDK 开发环境") }
        TextButton(
            onClick = { select(CreatorStudioSection.Publish) },
            shape = AppCorners.control
        ) { Text("发布新作品或新版") }
        TextButton(
            onClick = { select(CreatorStudioSection.Deployments) },
            shape = AppCorners.control
        ) { Text("查看上传与发布进度") }
    }
}
