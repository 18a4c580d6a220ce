/*
 * Lets requestLoginInPlace be passed as a no-argument callback: the three states are held from
 * construction and handed over unchanged on every invoke.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class RequestLoginInPlaceAction(
    private val pendingMessageAuthorIdState: MutableState<String?>,
    private val returnToMessagesAfterLoginState: MutableState<Boolean>,
    private val loginVisibleState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestLoginInPlace(pendingMessageAuthorIdState, returnToMessagesAfterLoginState, loginVisibleState)
    }
}
