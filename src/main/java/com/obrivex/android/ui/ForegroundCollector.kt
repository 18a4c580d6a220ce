/*
 * Copies the app's foreground flag into the compliance and direct-message state. On entering the
 * foreground with an active session and no pending login, it refreshes the profile, system
 * messages, consents and, if visible, the creator studio, and restarts direct messaging. Any other
 * emission, including foreground without a usable session, pauses the transport.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

import kotlinx.coroutines.flow.FlowCollector

/** Resumes or pauses session-bound work when the app moves between foreground and background. */
internal class ForegroundCollector(
    private val viewModel: AppViewModel,
    private val rt: AppRuntime,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.compliance.setForeground(value)
        viewModel.directAppForeground = value
        if (value && rt.authStore.sessionActive.value && !rt.authStore.isLoginPending) {
            viewModel.refreshProfile()
            viewModel.startDirectMessageTransport()
            viewModel.refreshSystemMessages(false)
            viewModel.refreshLegalConsentStatus()
            if (viewModel.creatorStudioVisible) viewModel.refreshCreatorStudio(false)
        } else {
            viewModel.pauseDirectMessageTransport()
        }
    }
}
