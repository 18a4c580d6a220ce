/*
 * Sets or clears the mute on a direct conversation through the API and returns the Boolean result.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend fun setConversationMuted(
    rt: AppRuntime,
    cleanConversationId: String,
    requestedMuted: Boolean,
): Boolean {
    return rt.api.setDirectConversationMuted(cleanConversationId, requestedMuted)
}
