/*
 * Asks the runtime's API whether guest login is available and returns its Boolean answer
 * unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend inline fun guestLoginAvailable(runtime: AppRuntime): Boolean =
    runtime.api.guestLoginAvailable()
