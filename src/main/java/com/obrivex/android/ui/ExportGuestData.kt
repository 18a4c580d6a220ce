package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend fun exportGuestData(
    rt: AppRuntime,
    files: WorkDetailsBackupFiles,
    owner: String,
    ownerVersion: Long
) {
    val data = rt.api.guestDataExport()
    // Skip writing the file if the account changed during the download.
    if (isCurrentGuestAccount(rt, owner, ownerVersion)) {
        files.exportFile("wovoon-guest-data.json", data)
    }
}

/** True while the guest who started a request is still the signed-in account of the same generation. */
internal fun isCurrentGuestAccount(rt: AppRuntime, owner: String, ownerVersion: Long): Boolean =
    rt.authStore.currentAuth()?.userId == owner && rt.authStore.accountVersion == ownerVersion && rt.authStore.isGuest()
