/*
 * Exposes the view model's system-message refresh as a no-argument function value.
 */
package com.obrivex.android.ui

private class RefreshSystemMessagesAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshSystemMessages()
    }
}
