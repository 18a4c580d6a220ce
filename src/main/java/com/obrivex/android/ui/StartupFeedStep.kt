/*
 * Delegates the startup feed refresh to the view model, passing the runtime along.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

/** Refreshes the startup feed. */
internal suspend fun startupFeedStep(viewModel: AppViewModel, rt: AppRuntime) {
        viewModel.refreshStartupFeed(rt)
    }
