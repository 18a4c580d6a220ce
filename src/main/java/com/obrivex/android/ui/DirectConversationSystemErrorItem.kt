/*
 * Lazy-list item for system-message failures: it shows the stored error text, empty when null, and
 * retries by asking the view model to refresh system messages.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class DirectConversationSystemErrorItem(
    private val vm: AppViewModel,
    private val systemMessagesError: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DirectInlineError(
            message = systemMessagesError.value.orEmpty(),
            onRetry = { vm.refreshSystemMessages() },
        )
    }
}
