/*
 * A plain callback that asks the view model to reload account security data.
 */
package com.obrivex.android.ui

internal class AccountSecurityRefresh(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAccountSecurity()
    }
}
