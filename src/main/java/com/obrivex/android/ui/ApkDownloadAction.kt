/*
 * Runs the work APK download through the view model, shows any failure as a toast and clears the
 * shared busy flag when done.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.AppListing
import java.util.concurrent.CancellationException

internal class ApkDownloadAction(
    private val vm: AppViewModel,
    private val listing: AppListing,
    private val apkDownloadBusy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            vm.downloadWorkApk(listing)
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine without showing a failure toast.
            throw e
        } catch (e: Exception) {
            showToast(e.message ?: "下载失败，请重试")
        } finally {
            // Runs on success, failure and cancellation alike.
            apkDownloadBusy.value = false
        }
    }
}
