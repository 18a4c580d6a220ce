/*
 * Shows the conversation-list load error inline in a lazy list, with a null error shown as an
 * empty message; retry reloads conversations through the view model.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class DirectConversationErrorItem(
    private val vm: AppViewModel,
    private val error: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DirectInlineError(
            message = error.value.orEmpty(),
            onRetry = vm::refreshDirectConversations,
        )
    }
}
