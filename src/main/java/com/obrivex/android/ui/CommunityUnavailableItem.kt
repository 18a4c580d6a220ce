/*
 * Shows the community error state as a full-width lazy-list item of height loadingHeight. Retry
 * calls the view model's community refresh.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
internal fun LazyItemScope.CommunityUnavailableItem(
    vm: AppViewModel,
    loadingHeight: Dp,
    error: State<String?>,
) {
    CommunityUnavailableState(
        message = error.value ?: "",
        onRetry = remember(vm) { vm::refreshCommunity },
        modifier = Modifier
            .fillMaxWidth()
            .height(loadingHeight),
    )
}
