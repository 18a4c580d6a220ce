/*
 * Fetches a direct message's attachment from the API by message id and returns the resulting
 * string.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.runtime.AppRuntime

internal suspend fun openDirectAttachment(rt: AppRuntime, message: DirectMessage): String {
    return rt.api.directMessageAttachment(message.id)
}
