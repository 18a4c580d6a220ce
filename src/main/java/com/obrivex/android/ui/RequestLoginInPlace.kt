package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Login request stored as one function object. It opens login without leaving the current screen.
 * Holds the three states by reference, so each call sees their current values rather than those at
 * construction.
 */
internal class RequestLoginInPlace(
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
