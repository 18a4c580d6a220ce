/*
 * Builds the pieces of the creator portal's works list in Compose: a header composable and
 * renderers for each list item. The header reads and writes MutableState objects that the caller
 * owns: the tab, the search text, the status filter and the filter-open flag. Because the caller
 * owns them, their values outlive this code, and any change recomposes every reader. The same tab
 * string drives the item class, which renders either a selectable work card or a review card for a
 * given index.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.obrivex.android.core.JsonValue

/**
 * Renders the header and the load state of the list, not the items. Pressing the add button only
 * calls onSelect with Publish, and setting filterOpenState to true is left for the caller to act
 * on.
 */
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
    // On the works tab, the status segments and the filter button take the place of the tab
    // switcher, and the switcher shows only on the other tab.
    if (tabState.value == "works") {
        Row(verticalAlignment = Alignment.CenterVertically) {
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
    // Only the resource for the current tab gets loading and error handling, and refresh is shared
    // by both.
    PortalResourceState(if (tabState.value == "works") result else reviews, refresh)
    // A failed reviews load is not rendered by PortalResourceState while works is selected, so
    // this hint is the only sign of it there.
    if (tabState.value == "works" && reviews.error != null) {
        PortalHint("审核状态暂不可用，请刷新后重试。")
    }
}

/** 列表单项：作品页显示可选中的作品卡片，审核页显示审核详情卡片。 */
class PortalWorksItem(
    private val items: List<JsonValue>,
    private val tab: MutableState<String>,
    private val selectWork: (JsonValue) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must lie within items, or the list lookup throws. The tab is read on each
     * composition, so switching tabs re-renders the same index as the other card type.
     */
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
    ) {
        val value = items[index]
        if (tab.value == "works") {
            val modifier = Modifier.fillMaxWidth()
            val card = AppCorners.card
            val stroke = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            val surface = MaterialTheme.colorScheme.surface
            // The arguments are positional: modifier, shape, container colour, content colour,
            // tonal elevation, shadow elevation and border. Both elevations are zero, so the
            // outline stroke alone marks the card edge.
            Surface(
                modifier,
                card,
                surface,
                MaterialTheme.colorScheme.onSurface,
                0.dp,
                0.dp,
                stroke,
            ) { PortalWorkSelectContent(selectWork, value)() }
        } else {
            PortalCard(
                text(value, "appName"),
            ) { PortalReviewCardContent(value)(this) }
        }
    }
}

/** 审核记录卡片内容：版本与状态、审核说明、更新时间，以及可展开的检测项。 */
internal class PortalReviewCardContent(
    private val row: JsonValue,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        `$this$PortalCard`: ColumnScope,
    ) {
        PortalHint(
            "\u7248\u672c " + text(
                row,
                "releaseVersion",
            ) + " \u00b7 " + portalStatus(
                text(
                    row,
                    "state",
                ),
            ),
        )
        val message = text(row, "resultMessage")
        // A blank result message falls back to one of two fixed notes, chosen by the row's pending
        // flag.
        val str = if (message.isBlank()) {
            if (flag(row, "pending")) {
                "\u5ba1\u6838\u5904\u7406\u4e2d"
            } else {
                "\u672a\u63d0\u4f9b\u5ba1\u6838\u8bf4\u660e"
            }
        } else {
            message
        }
        Text(text = str, fontSize = 13.sp)
        PortalHint(updated(row))
        // The disclosure appears only when machineFindings yields at least one row, so rows with
        // no findings show no expandable section.
        if (rows(row.get("machineFindings")).isNotEmpty()) {
            PortalDisclosure(
                "\u67e5\u770b\u68c0\u6d4b\u9879",
            ) { Column { ReviewDisclosureContent(row)(this) } }
        }
    }
}
