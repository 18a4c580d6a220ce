/*
 * Wraps requestLoginInPlace in a reusable no-argument callback that passes on the same three
 * shared states at each call.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class LoginRequestAction(
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val loginVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestLoginInPlace(pendingMessageAuthorId, returnToMessagesAfterLogin, loginVisible)
    }
}
