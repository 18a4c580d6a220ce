package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Login request stored as one function object. It opens login without leaving the current screen.
 */
internal class RequestLoginInPlace(
    private val pendingMessageAuthorIdState: MutableState<String>,
    private val returnToMessagesAfterLoginState: MutableState<Boolean>,
    private val loginVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() =
        mainScaffoldContentRequestLoginInPlace(
                pendingMessageAuthorIdState = pendingMessageAuthorIdState,
                returnToMessagesAfterLoginState = returnToMessagesAfterLoginState,
                loginVisibleState = loginVisibleState,
            )
}
