/*
 * Stores its page number in the shared fullscreenMediaIndex state when its 42dp icon button is
 * tapped.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun WorkDetailFullscreenIndexButton(fullscreenMediaIndex: MutableState<Int?>, page: Int) {
        // The lambda is keyed on both the state and page, so it is rebuilt when either changes and
        // never writes a stale page number.
        val onClickIcon =
            remember(fullscreenMediaIndex, page) {
                {
                    fullscreenMediaIndex.value = page
                }
            }
        IconButton(
            onClick = onClickIcon,
            modifier = Modifier.size(42.dp),
            content = {
                WorkDetailFullscreenIcon()
            },
        )
}
