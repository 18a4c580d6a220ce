/*
 * Builds the likes action list by calling the view model's readWorkActions with a loader lambda
 * that fetches likes through readMyLikes.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.runtime.AppRuntime

internal suspend inline fun readLikesWorkActions(
    model: AppViewModel,
    runtime: AppRuntime
): List<MyActionItem> = model.readWorkActions(load = { readMyLikes(runtime) })
