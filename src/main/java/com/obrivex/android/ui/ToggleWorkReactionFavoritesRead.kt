/*
 * Reads favorites by handing a new ToggleWorkReactionFavoritesFetch's invoke to the model's
 * readWorkActions and returning what it gives back.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.runtime.AppRuntime

internal class ToggleWorkReactionFavoritesRead(
    private val model: AppViewModel,
    private val rt: AppRuntime
) {
    suspend operator fun invoke(): List<MyActionItem> =
        model.readWorkActions(ToggleWorkReactionFavoritesFetch(rt)::invoke)
}
