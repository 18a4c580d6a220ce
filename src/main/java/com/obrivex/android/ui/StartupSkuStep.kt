package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

import kotlinx.coroutines.Job

/** Waits for the startup feed and then loads the SKUs. */
internal suspend fun startupSkuStep(viewModel: AppViewModel, rt: AppRuntime, startupFeed: Job) {
        // SKUs load only after the startup feed job completes or is cancelled.
        startupFeed.join()
        viewModel.loadStartupSkus(rt)
    }
