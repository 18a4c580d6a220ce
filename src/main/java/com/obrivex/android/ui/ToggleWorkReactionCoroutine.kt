/*
 * Refreshes either the likes or the favorites list after a reaction toggle, but only while the
 * toggle's version is still current for the runtime.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.CoroutineScope

internal class ToggleWorkReactionCoroutine(
    private val like: Boolean,
    private val model: AppViewModel,
    private val rt: AppRuntime,
    private val content: String,
    private val version: Long
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Stop if this request is no longer the current one
        if (!toggleWorkReactionCurrent(version, rt)) return
        // When like is true, the likes list is refreshed through readWorkActionsWithLikes;
        // otherwise the favorites list is refreshed through the favorites reader chain.
        if (like) {
            model.readMyContent(rt, content, model._myLikes) { readWorkActionsWithLikes(model, rt) }
        } else {
            model.readMyContent(rt, content, model._myFavorites) { ToggleWorkReactionFavoritesRead(model, rt)() }
        }
    }
}
