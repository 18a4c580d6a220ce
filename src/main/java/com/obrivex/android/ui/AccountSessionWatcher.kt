package com.obrivex.android.ui

import com.obrivex.android.platform.AccountSessionIdentity
import com.obrivex.android.runtime.AppRuntime

import kotlin.jvm.internal.Ref

/** Collects account session changes for the lifetime of the view model. */
internal suspend fun watchAccountSession(viewModel: AppViewModel, rt: AppRuntime) {
        // The holder starts empty, so the first session emitted never counts as an account switch.
        val previous = Ref.ObjectRef<AccountSessionIdentity?>()
        rt.authStore.accountSession.collect(AccountSessionCollector(viewModel, rt, previous))
    }
