/*
 * Holds the flags that decide whether messaging a peer is allowed, and combines them into one send
 * check.
 */
package com.obrivex.android.platform

data class DirectMessagePolicy(
    val mutual: Boolean,
    val introAvailable: Boolean,
    val introConsumed: Boolean,
    val blockedByMe: Boolean,
    val blockedByPeer: Boolean,
    val canSend: Boolean,
    val reason: String,
    val peer: DirectMessagePeer? = null,
    val allowServerCheck: Boolean = false,
    val blockSupported: Boolean = false,
) {
    /**
     * Blocking on either side always wins; for example, canSend false with allowServerCheck true
     * still yields true.
     */
    val canAttemptSend: Boolean
        get() = !blockedByMe && !blockedByPeer && (canSend || allowServerCheck)

    companion object {
        // Default used before a policy loads: every flag is false, so canAttemptSend is false.
        val unavailable = DirectMessagePolicy(
            mutual = false,
            introAvailable = false,
            introConsumed = false,
            blockedByMe = false,
            blockedByPeer = false,
            canSend = false,
            reason = "发送权限尚未加载",
        )
    }
}
