package com.obrivex.android.ui

import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.runtime.AppRuntime

/** Collects the app foreground state for the lifetime of the view model. */
internal suspend fun watchAppForeground(viewModel: AppViewModel, rt: AppRuntime) {
        // Suspends until the foreground flow completes or the caller is cancelled.
        appForegroundState().collect(ForegroundCollector(viewModel, rt))
    }
