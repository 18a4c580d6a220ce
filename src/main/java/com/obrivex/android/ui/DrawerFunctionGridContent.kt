/*
 * Lays out drawer function tiles in a fixed grid of two rows of three, filling the slots from
 * visibleItems in list order. Only the first six items can appear. Any empty slot gets a weighted
 * spacer, so every column stays one third of the row. compact shrinks the gap between rows and the
 * height of the placeholder spacers.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders a fixed grid when called as a composable from an AnimatedContent block.
 */
internal class DrawerFunctionGridContent(
    private val compact: Boolean,
    private val visibleItems: List<DrawerFunction>,
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, targetState: Boolean) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Two rows of three tiles; empty slots are filled with spacers.
            repeat(2) { row ->

                if (row > 0) {
                    // Vertical gap placed only between the two rows, never above the first one.
                    Spacer(modifier = Modifier.height(if (compact) 14.dp else 18.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Slot index is row × 3 + col, so row 1, col 2 reads item 5. getOrNull returns
                    // null when the list is shorter than the slot index, and that slot then
                    // becomes a spacer.
                    repeat(3) { col ->
                        val item = visibleItems.getOrNull(row * 3 + col)
                        if (item == null) {
                            // The placeholder takes the same weight as a tile so the remaining
                            // tiles keep their width. Its fixed height keeps a partly empty row
                            // from collapsing.
                            Spacer(modifier = Modifier.weight(1f).height(if (compact) 58.dp else 66.dp))
                        } else {
                            DrawerFunctionTile(
                                item = item,
                                compact = compact,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
        }
    }
}
