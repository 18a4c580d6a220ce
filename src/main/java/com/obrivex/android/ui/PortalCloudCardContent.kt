/*
 * Renders the body of the cloud-data card. A hint comes first, picked from whether works has
 * loaded and whether options is empty. Two text buttons follow, and each passes a fixed
 * CreatorStudioSection to select, so the caller decides what switching sections means.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obrivex.android.core.JsonValue

internal class PortalCloudCardContent(
    private val works: PortalResource,
    private val options: List<JsonValue>,
    private val select: (CreatorStudioSection) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The branches are checked in order, so a null works.data (list not loaded) wins even when
        // options is also empty. The note about showing only published web works therefore appears
        // only after data exists and options is empty.
        PortalHint(
            if (works.data == null) "作品列表尚未加载，请按上方提示重试。" else if (options.isEmpty()) "这里只显示已发布的网页作品，安装包作品不在此列。请到「我的作品」检查审核状态。" else "先选择作品，再查看它保存的数据或管理后台规则。"
        )
        TextButton(
            onClick = ({
                select(
                    CreatorStudioSection.Works
                )
            }),
            shape = AppCorners.control
        ) {
            Text("我的作品")
        }
        TextButton(
            onClick = ({
                select(
                    CreatorStudioSection.Environment
                )
            }),
            shape = AppCorners.control
        ) {
            Text("运行环境")
        }
    }
}
