package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

/** Restores the session, waits for the startup feed and then refreshes the account when online. */
internal suspend fun startupAccountStep(viewModel: AppViewModel, rt: AppRuntime, startupFeed: Job) {
        try {
            rt.api.restoreSession()
        } catch (e: Exception) {
            // Cancellation is rethrown so the step stops with its scope.
            if (e is CancellationException) throw e
            // Startup goes on without a restored session.
        }
        // The account refresh waits for the feed even when the restore failed.
        startupFeed.join()
        if (rt.isOnline()) {
            viewModel.refreshStartupAccount(rt)
        }
    }
