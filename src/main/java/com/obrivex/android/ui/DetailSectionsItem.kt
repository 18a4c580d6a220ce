/*
 * Draws a row of equal-width tabs, one for each section, that sets which detail section is
 * selected, followed by a 10dp gap. The selected index is held in a MutableState owned by the
 * caller. A tap writes the tab's index into that state, and reading `.value` during composition
 * makes every tab redraw with its new colours, font weight and semantics.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

/**
 * Only the first element of each pair is shown as a tab label. `selectedDetailSection` is a
 * zero-based index into `detailSections`; if it is negative or past the end, no tab is drawn as
 * selected.
 */
private class DetailSectionsItem(
    private val detailSections: List<Pair<String, String>>,
    private val selectedDetailSection: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    RoundedCornerShape(14.dp),
                )
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab gets `weight(1f)`, so they share the width equally; with three sections,
            // each tab takes a third of the row minus the two 4dp gaps and the 4dp padding.
            detailSections.forEachIndexed { idx, pair ->
                val selected = idx == selectedDetailSection.value
                // The click lambda is remembered with `idx` and the state object as keys, so
                // recompositions reuse it until either of them changes.
                TextButton(
                    onClick = remember(idx, selectedDetailSection) {
                        {
                            selectedDetailSection.value = idx
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .semantics {
                            // The selected flag and the Tab role come from the same index check as
                            // the colours, so accessibility services report what is drawn.
                            this.selected = idx == selectedDetailSection.value
                            this.role = Role.Tab
                        },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor =
                            if (selected) {
                                // The selected tab is filled with primary and uses onPrimary
                                // content; the others are transparent, so the row's translucent
                                // surfaceVariant shows through.
                                MaterialTheme.colorScheme.primary
                            } else {
                                Color.Transparent
                            },
                        contentColor =
                            if (selected) {
                                MaterialTheme.colorScheme.onPrimary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            ),
                            contentPadding =
                        PaddingValues(horizontal = 2.dp, vertical = 8.dp),
                ) {
                    // With `maxLines = 1` a long label is cut off instead of wrapping, so all tabs
                    // keep the same height.
                    Text(
                        pair.first,
                        fontSize = 17.sp,
                        fontWeight = if (idx == selectedDetailSection.value) FontWeight.Bold else FontWeight.Medium,
                        lineHeight = 24.sp,
                                maxLines = 1,
                    )
                }
            }
        }
        // The spacer separates this row from the next item in the lazy list.
        Spacer(Modifier.height(10.dp))
    }
}
