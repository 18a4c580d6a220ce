/*
 * Captures its arguments so that a later call runs AppViewModel.syncVisibleWorkCurrent and returns
 * its Boolean.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal fun syncVisibleWorkRequest(
    version: Long,
    rt: AppRuntime,
    valid: () -> Boolean,
): () -> Boolean = {
    AppViewModel.syncVisibleWorkCurrent(version, rt, valid)
}
