/*
 * Recalls a sent direct message through the API by its id and returns the Boolean result.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.runtime.AppRuntime

internal suspend fun recallDirectMessage(rt: AppRuntime, message: DirectMessage): Boolean {
    return rt.api.recallDirectMessage(message.id)
}
