/*
 * Wraps viewModel.refreshAccount as a plain () -> Unit callback.
 */
package com.obrivex.android.ui

internal class RefreshAccountRef(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAccount()
    }
}
