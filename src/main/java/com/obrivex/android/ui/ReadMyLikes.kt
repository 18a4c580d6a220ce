/*
 * Fetches the account's liked action items straight from the runtime's API, adding no handling of
 * its own.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.runtime.AppRuntime

internal suspend inline fun readMyLikes(runtime: AppRuntime): List<MyActionItem> = runtime.api.myLikes()
