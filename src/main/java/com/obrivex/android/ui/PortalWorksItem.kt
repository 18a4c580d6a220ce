package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PortalWorksItem(
    tabState: MutableState<String>,
    result: PortalResource,
    reviews: PortalResource,
    refresh: () -> Unit,
    searchState: MutableState<String>,
    onSelect: (CreatorStudioSection) -> Unit,
    filterOpenState: MutableState<Boolean>,
    statusState: MutableState<String>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the search field all the width left beside the add button.
        OutlinedTextField(
            value = searchState.value,
            onValueChange = { searchState.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("搜索") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = AppCorners.control
        )
        FilledIconButton(onClick = { onSelect(CreatorStudioSection.Publish) }) {
            Icon(Icons.Default.Add, contentDescription = null)
        }
    }
    Spacer(Modifier.height(12.dp))
    // On the works tab, the status filter and filter button take the place of the tab switcher.
    if (tabState.value == "works") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the segments the spare width, so the filter button stays at the
            // row's end.
            Box(Modifier.weight(1f)) {
                // An empty key stands for all statuses.
                CreatorSegments(
                    listOf(
                        "" to "全部",
                        "PENDING_REVIEW" to "审核中",
                        "PUBLISHED" to "已发布"
                    ),
                    statusState.value,
                    { statusState.value = it }
                )
            }
            IconButton(onClick = { filterOpenState.value = true }) {
                Icon(Icons.Default.FilterList, contentDescription = null)
            }
        }
    } else {
        CreatorSegments(
            listOf(
                "works" to "作品",
                "reviews" to "审核记录"
            ),
            tabState.value,
            { tabState.value = it }
        )
    }
    // Only the active tab's resource is rendered, and both tabs share the same refresh callback.
    PortalResourceState(if (tabState.value == "works") result else reviews, refresh)
    // A failed reviews load would otherwise go unseen on the works tab, so it is shown here as a
    // hint.
    if (tabState.value == "works" && reviews.error != null) {
        PortalHint("审核状态暂不可用，请刷新后重试。")
    }
}
