/*
 * Draws the content of a conversation row's delete control inside a RowScope. While an action is
 * busy it shows a 16 dp spinner tinted with the current content color, and otherwise a text label.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DirectConversationRowConfirmation(
    private val actionBusy: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Because actionBusy is fixed at construction, switching between spinner and label needs a
        // new instance.
        if (actionBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp
            )
        } else {
            Text("删除")
        }
    }
}
