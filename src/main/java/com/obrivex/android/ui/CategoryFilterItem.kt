/*
 * Draws a horizontally scrollable row of four selectable filter tabs followed by a divider, as one
 * item of a lazy list. The highlighted tab is the one whose value equals the shared category
 * state, which the caller owns along with the scroll state and the request counter. Tapping a
 * different tab first bumps the counter and then writes the new category, so each real change of
 * filter comes with a new generation number.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class CategoryFilterItem(
    private val scroll: ScrollState,
    private val category: MutableState<String>,
    private val requestGeneration: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // selectableGroup marks the row as one group for accessibility, so with Role.Tab on each
        // box the four boxes are announced as a set of tabs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scroll)
                .selectableGroup()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair maps the stored category value to the label shown; only the value is
            // compared with and written into category.
            listOf("ALL" to "全部", "APP" to "作品", "POST" to "帖子", "COMMENT" to "评论").forEach { (value, label) ->
                Box(
                    modifier = Modifier
                        .clip(AppCorners.card)
                        .background(if (category.value == value) AppPalette.accent else Color.Transparent)
                        .selectable(
                            selected = category.value == value,
                            role = Role.Tab,
                            onClick = {
                                if (category.value != value) {
                                    // Only a real change counts: tapping the already selected tab
                                    // does nothing. Example: on ALL with the counter at 3, tapping
                                    // POST makes it 4 and sets POST; tapping POST again leaves
                                    // both alone.
                                    requestGeneration.intValue += 1
                                    category.value = value
                                }
                            },
                        )
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 21.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (category.value == value) Color.White else AppPalette.textSecondary,
                        fontSize = 16.sp,
                    )
                }
            }
        }
        // The divider is a sibling of the row, not inside it, so it stays put while the tabs
        // scroll sideways.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 18.dp),
            color = AppPalette.divider,
        )
    }
}
