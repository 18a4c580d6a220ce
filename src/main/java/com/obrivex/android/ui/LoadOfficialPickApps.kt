package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.runtime.AppRuntime

// Apps of the official pick slots; empty slots are skipped.
internal suspend fun loadOfficialPickApps(runtime: AppRuntime): List<AppListing> =
    runtime.api.officialPicks().mapNotNull { slot -> slot.app }
