/*
 * Shows the load state of a portal resource with a retry hook and, when the service cannot handle
 * custom ranges or per-app queries, a hint plus a button that resets the analytics filters.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PortalAnalyticsControlsItem(
    result: PortalResource,
    unsupported: Boolean,
    start: MutableState<String>,
    end: MutableState<String>,
    app: MutableState<String>,
    preset: MutableState<String>,
    retry: MutableIntState,
    ) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Retry only increments the shared counter; whatever reads retry decides what reloads.
        PortalResourceState(result) { retry.intValue += 1 }
        if (unsupported) {
            PortalHint("当前服务暂不支持自选区间或单作品查询。")
            // Clears start, end and app together and sets preset to "30", so no custom filter
            // survives the reset.
            TextButton(
                onClick = {
                    start.value = ""
                    end.value = ""
                    app.value = ""
                    preset.value = "30"
                },
                shape = AppCorners.control,
            ) { Text("恢复默认（后端 30 天滚动）") }
        }
    }
}
