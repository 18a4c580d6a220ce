/*
 * Keeps the view model's direct-messages visibility in step with pageActive.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun DirectMessagesVisibilityEffect(
    pageActive: Boolean,
    vm: AppViewModel,
) {
    DisposableEffect(pageActive, vm) {
        vm.setDirectMessagesVisible(pageActive)
        onDispose {
            // Clears visibility only if this effect had set it true.
            if (pageActive) vm.setDirectMessagesVisible(false)
        }
    }
}
