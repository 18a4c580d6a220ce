/*
 * Exposes the view model's mark-all-read call as a no-argument function value.
 */
package com.obrivex.android.ui

private class MarkAllReadAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.markAllSystemMessagesRead()
    }
}
