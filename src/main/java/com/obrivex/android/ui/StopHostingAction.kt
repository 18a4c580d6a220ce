/*
 * Click handler that queues a stop request by writing a PortalMutation to mutationDelegate. Unlike
 * deletion, it targets the path with /stop appended.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class StopHostingAction(
    private val name: String,
    private val path: String,
    private val mutationDelegate: MutableState<PortalMutation?>,
) : () -> Unit {
    override fun invoke() {
        mutationDelegate.value = PortalMutation(
            "停止托管",
            "停止「${name}」后，用户将暂时无法访问网页。",
            "$path/stop",
        )
    }
}
