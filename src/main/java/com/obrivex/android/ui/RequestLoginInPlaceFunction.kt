/*
 * Wraps the in-place login request as a no-argument function object that forwards the three states
 * it captured at construction on each call.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class RequestLoginInPlaceFunction(
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val loginVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        requestLoginInPlace(pendingMessageAuthorId, returnToMessagesAfterLogin, loginVisible)
    }

}
