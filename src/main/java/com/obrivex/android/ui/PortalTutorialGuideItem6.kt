/*
 * Builds a card that shows PortalFeaturePicker for the given content, then one button that passes
 * CreatorStudioSection.Cloud to select.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obrivex.android.core.JsonValue

@Composable
internal fun LazyItemScope.cloudFeatureItem(
    content: JsonValue,
    select: (CreatorStudioSection) -> Unit
) {
    PortalCard("按作品需要添加云功能") {
        // The content is handed on unchanged, and this function reads none of it.
        PortalFeaturePicker(content)
        TextButton(
            onClick = { select(CreatorStudioSection.Cloud) },
            shape = AppCorners.control
        ) { Text("添加 AI 能力 / 云函数") }
    }
}
