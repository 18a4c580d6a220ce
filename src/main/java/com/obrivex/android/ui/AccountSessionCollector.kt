/*
 * Turns each account session emission into UI state: it records the account version, clears
 * user-bound state when the identity changes or becomes null, and sets the logged-in flag. The
 * shared Ref holds the last identity between emissions; logged in means a non-null identity with
 * no pending login, which starts direct messaging and refreshes messages and consents.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AccountSessionIdentity
import com.obrivex.android.runtime.AppRuntime

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Keeps the logged-in UI state in step with the current account session. */
internal class AccountSessionCollector(
    private val viewModel: AppViewModel,
    private val rt: AppRuntime,
    private val previous: Ref.ObjectRef<AccountSessionIdentity?>,
) : FlowCollector<AccountSessionIdentity?> {
    override suspend fun emit(value: AccountSessionIdentity?) {
        viewModel._communityAccountVersion.value = rt.authStore.accountVersion
        val old = previous.element
        // A different account replaced the previous one: drop state bound to the old user.
        if (old != null && old != value) {
            viewModel.clearUserBoundUiState(rt.authStore.isLoginPending)
        }
        // Saved even while a login is pending, so the next emission compares against this
        // identity.
        previous.element = value
        val nextLoggedIn = value != null && !rt.authStore.isLoginPending
        viewModel.syncPlayHistoryOwner()
        viewModel.compliance.authenticate(nextLoggedIn)
        viewModel._loggedIn.value = nextLoggedIn
        if (nextLoggedIn) {
            viewModel.directSessionGeneration += 1
            viewModel.startDirectMessageTransport()
            viewModel.refreshSystemMessages()
            viewModel.refreshLegalConsentStatus()
        } else if (value == null) {
            viewModel.clearUserBoundUiState()
        }
    }
}
