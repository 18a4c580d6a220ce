/*
 * Bundles the pending message author, the return-to-messages flag and login visibility into a
 * no-argument callback that calls requestLoginInPlace.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

private class LoginInPlaceAction(
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val loginVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Named arguments matter because the two Boolean states would still compile if swapped.
     */
    override fun invoke() = requestLoginInPlace(
        pendingMessageAuthorId = pendingMessageAuthorId,
        returnToMessagesAfterLogin = returnToMessagesAfterLogin,
        loginVisible = loginVisible,
    )
}
