/*
 * Renders one row of the updates list. Pinned posts appear as plain cards followed by a spacer,
 * and other entries go inside a timeline item whose edge flags come from neighbouring entries.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class UpdateEntryItem(
  private val items: List<WorkUpdateEntry>,
  private val renderEntry: @Composable (WorkUpdateEntry) -> Unit,
  private val entries: List<WorkUpdateEntry>,
  private val moreState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    `$receiver`: LazyItemScope,
    index: Int,
  ) {
    val entry = items[index]
    if (entry.post?.pinned == true) {
      renderEntry(entry)
      Spacer(modifier = Modifier.height(10.dp))
      return
    }
    // Starts a new line at index 0 or after a pinned entry, so index 2 after a pinned index 1
    // starts one. The row counts as last only at the final index while moreState is false.
    UpdateTimelineItem(
      entry.date,
      index == 0 || entries.getOrNull(index - 1)?.post?.pinned == true,
      index == entries.lastIndex && (!(moreState.value)),
      entry.version?.currentVersion == true,
      { renderEntry(entry) },
    )
  }
}
