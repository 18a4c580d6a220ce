/*
 * Suspends until the runtime API's myLikes call returns its action item list.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.runtime.AppRuntime

private suspend fun myLikes(rt: AppRuntime): List<MyActionItem> = rt.api.myLikes()
