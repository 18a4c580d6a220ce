/*
 * Fetches the account's favorite action items straight from the runtime's API, adding no handling
 * of its own.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.runtime.AppRuntime

internal suspend inline fun readMyFavorites(runtime: AppRuntime): List<MyActionItem> = runtime.api.myFavorites()
