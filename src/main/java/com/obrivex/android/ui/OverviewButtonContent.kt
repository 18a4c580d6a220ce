/*
 * Shows a single button that sets the shared chapter state back to "overview".
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

class OverviewButtonContent(private val chapter: MutableState<String>) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        // The click lambda is remembered per state object; the label stays on one line and is cut
        // with an ellipsis when space is too narrow.
        TextButton(onClick = remember(chapter) { { chapter.value = "overview" } }, shape = AppCorners.control) { Text("返回总览", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
    }
}
