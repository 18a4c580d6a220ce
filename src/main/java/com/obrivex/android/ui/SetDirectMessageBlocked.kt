/*
 * Blocks or unblocks direct messages from the chat target's peer, identified by its user id, and
 * returns the direct-message policy the API sends back.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.DirectMessagePolicy
import com.obrivex.android.runtime.AppRuntime

internal suspend fun setDirectMessageBlocked(
    rt: AppRuntime,
    target: DirectChatTarget,
    shouldBlock: Boolean,
): DirectMessagePolicy {
    return rt.api.setDirectMessageBlock(target.peer.userId, shouldBlock)
}
