/*
 * Fetches favorites with the runtime API's myFavorites call and returns that list unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.runtime.AppRuntime

internal class ToggleWorkReactionFavoritesFetch(
    private val rt: AppRuntime
) {
    suspend operator fun invoke(): List<MyActionItem> = rt.api.myFavorites()
}
