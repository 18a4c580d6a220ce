/*
 * Draws FullscreenCornerIcon at 24 dp from the expanded state, so it recomposes whenever that
 * state changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WorkCommentExpandIcon(expanded: MutableState<Boolean>) {
    FullscreenCornerIcon(expanded.value, Modifier.size(24.dp))
}
