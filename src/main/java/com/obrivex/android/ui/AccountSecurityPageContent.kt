/*
 * Wraps the account and security page in a callable object that forwards its stored view model,
 * login flag and callbacks, and turns the page's identity action into a page change.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountSecurityPageContent(
    private val vm: AppViewModel,
    private val loggedIn: Boolean,
    private val requestLogout: () -> Unit,
    private val onLogout: () -> Unit,
    private val onEditPublicProfile: () -> Unit,
    private val onRequestLogin: () -> Unit,
    private val page: MutableState<String?>,
) {
    @Composable
    operator fun invoke(subPage: ColumnScope) {
        AccountSecurityPage(vm, loggedIn, requestLogout, onLogout, onEditPublicProfile, onRequestLogin) {
            // Setting the shared page key to "identity" makes SettingsPageContent show the
            // identity bindings sub page, whose back action returns to "account".
            page.value = "identity"
        }
    }
}
