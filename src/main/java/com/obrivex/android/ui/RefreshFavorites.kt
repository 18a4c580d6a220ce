/*
 * Refreshes the favorites snapshot through refreshAccountSnapshot, labelled "favorites" and
 * targeting the view model's _myFavorites flow.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

/**
 * The loader is a lambda, so readFavoritesWorkActions runs only if refreshAccountSnapshot calls
 * it, and request may be null.
 */
internal suspend inline fun refreshFavorites(
    model: AppViewModel,
    runtime: AppRuntime,
    request: AccountRequestGuard.Request?
) =
    model.refreshAccountSnapshot(
        runtime = runtime,
        request = request,
        kind = "favorites",
        flow = model._myFavorites,
        deferredLoader = { readFavoritesWorkActions(model, runtime) }
    )
