/*
 * Shows a starting card with a hint and two buttons, each passing one studio section, Environment
 * or Publish, to the given callback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

/**
 * Section changes happen in select; this class only passes on the section that was picked.
 */
class StartHereContent(private val select: (CreatorStudioSection) -> Unit) {
    @Composable operator fun invoke(scope: LazyItemScope) { PortalCard("从这里开始") {
        PortalHint("用顷悟或其他 AI 制作工具完成作品；Wovoon 提供云能力、作品发布、审核、在线运行和运营管理。有可运行成品可直接准备发布，不必重新制作，也不必先租服务器。")
        // Each click lambda is remembered per callback, so passing a new select instance produces
        // fresh lambdas.
        TextButton(onClick = remember(select) { { select(CreatorStudioSection.Environment) } }, shape = AppCorners.control) { Text("配置开发环境", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
        TextButton(onClick = remember(select) { { select(CreatorStudioSection.Publish) } }, shape = AppCorners.control) { Text("发布已有作品", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
    } }
}
