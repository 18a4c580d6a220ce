/*
 * Fetches the unread direct message total from the API.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend fun unreadDirectMessageCount(rt: AppRuntime): Long {
    return rt.api.unreadDirectMessageCount()
}
