/*
 * Wraps MainScaffoldContentDismissLogin as a no-argument function object. It holds the view model
 * and the three login-related states and passes them through unchanged on each call.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class DismissLoginReference(
    private val appVm: AppViewModel,
    private val loginVisible: MutableState<Boolean>,
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        MainScaffoldContentDismissLogin(
            appVm,
            loginVisible,
            pendingMessageAuthorId,
            returnToMessagesAfterLogin,
        )
    }
}
