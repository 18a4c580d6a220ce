package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the three states by reference, so each call sees their current values rather than those at
 * construction.
 */
private class RequestLoginInPlace(
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val loginVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestLoginInPlace(
            pendingMessageAuthorId = pendingMessageAuthorId,
            returnToMessagesAfterLogin = returnToMessagesAfterLogin,
            loginVisible = loginVisible,
        )
    }
}
