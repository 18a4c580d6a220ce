/*
 * Asks the API to hide a direct conversation and returns its Boolean result.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend fun hideConversation(rt: AppRuntime, cleanConversationId: String): Boolean {
    return rt.api.hideDirectConversation(cleanConversationId)
}
