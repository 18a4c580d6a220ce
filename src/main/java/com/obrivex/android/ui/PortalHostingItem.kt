/*
 * Header item for the hosting list. It shows load state for the hosting, works and policy
 * resources, and all three retry through the same refresh callback. After that come a status
 * filter and, while a deployment is focused, a button that leaves focus.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class PortalHostingItem(
    private val result: PortalResource,
    private val refresh: () -> Unit,
    private val works: PortalResource,
    private val policy: PortalResource,
    private val filterDelegate: MutableState<String>,
    private val focusedIdDelegate: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PortalResourceState(result, refresh)
        PortalResourceState(works, refresh)
        PortalResourceState(policy, refresh)
        // Changing the filter also clears the focused id, so a focus never carries over into
        // another filter. The empty key stands for no filter.
        CreatorSegments(
            options = listOf(
                "" to "全部",
                "RUNNING" to "运行中",
                "ATTENTION" to "需关注",
            ),
            selected = filterDelegate.value,
            onSelect = { value ->
                filterDelegate.value = value
                focusedIdDelegate.value = null
            },
        )
        if (focusedIdDelegate.value != null) {
            TextButton(
                onClick = { focusedIdDelegate.value = null },
            ) { Text("已聚焦：迁移", fontSize = 12.sp) }
        }
    }
}
