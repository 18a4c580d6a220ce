/*
 * Refreshes the likes snapshot through refreshAccountSnapshot, labelled "likes" and targeting the
 * view model's _myLikes flow.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

/**
 * The loader is a lambda, so readLikesWorkActions runs only if refreshAccountSnapshot calls it,
 * and request may be null.
 */
internal suspend inline fun refreshLikes(
    model: AppViewModel,
    runtime: AppRuntime,
    request: AccountRequestGuard.Request?
) =
    model.refreshAccountSnapshot(
        runtime = runtime,
        request = request,
        kind = "likes",
        flow = model._myLikes,
        deferredLoader = { readLikesWorkActions(model, runtime) }
    )
