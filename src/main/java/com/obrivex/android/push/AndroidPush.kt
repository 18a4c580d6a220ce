/*
 * Forwards each push lifecycle call to VivoPush and then VendorPush, and merges their
 * permission-request flows into one.
 */
package com.obrivex.android.push

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

object AndroidPush {

    /**
     * combine waits for a first value from both flows, then re-emits on every change; false and
     * true gives true.
     */
    val permissionRequest: Flow<Boolean> =
        combine(VivoPush.permissionRequest, VendorPush.permissionRequest) { vivo, vendor -> vivo || vendor }

    fun startAfterConsent(context: Context) {
        VivoPush.startAfterConsent(context)
        VendorPush.startAfterConsent(context)
    }

    fun refreshPermission() {
        VivoPush.refreshPermission()
        VendorPush.refreshPermission()
    }

    fun markPermissionRequested() {
        VivoPush.markPermissionRequested()
        VendorPush.markPermissionRequested()
    }

    /**
     * Only VivoPush receives click intents.
     */
    fun captureClick(intent: Intent?) {
        VivoPush.captureClick(intent)
    }

    fun restoreComponents(context: Context) {
        VivoPush.restoreComponents(context)
        VendorPush.restoreComponents(context)
    }
}
