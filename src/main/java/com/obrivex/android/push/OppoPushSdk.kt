/*
 * Wraps the OPPO push SDK behind VendorPushSdk, turning its callback-based register and
 * notification-switch calls into suspending calls. Construction initialises the SDK and fails if
 * the device does not support OPPO push. Each call waits at most 25 seconds. A success callback
 * that arrives after the coroutine has already finished, for example after a timeout, is passed to
 * VendorPush.correctLateEnable instead of being lost.
 */
package com.obrivex.android.push

import android.content.Context
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.heytap.msp.push.callback.ISetAppNotificationCallBackService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal class OppoPushSdk(private val context: Context) : VendorPushSdk {
    init {
        HeytapPushManager.init(context, false)
        // check throws IllegalStateException on unsupported devices, so creating this class fails
        // there.
        check(HeytapPushManager.isSupportPush(context))
    }

    /**
     * If the 25-second timeout fires, the continuation is cancelled and stops being active, so a
     * later onRegister callback takes the late-success branch above.
     */
    override suspend fun registration(): String = withTimeout(25_000L) {
        suspendCancellableCoroutine { continuation ->
            HeytapPushManager.register(context, "", "", object : ICallBackResultService {
                override fun onRegister(responseCode: Int, registrationId: String?, packageName: String?, callBackResult: String?) {
                    // A success arriving after the request has ended still needs the enabled state corrected.
                    if (responseCode == 0 && !continuation.isActive) VendorPush.correctLateEnable()
                    // After a resume or a cancellation, later callbacks are dropped here, so the
                    // continuation is never resumed twice.
                    if (!continuation.isActive) return
                    // Success needs code 0 and a non-blank id; code 0 with a blank id is treated
                    // as a failure.
                    if (responseCode == 0 && !registrationId.isNullOrBlank()) {
                        continuation.resume(registrationId)
                    } else {
                        continuation.resumeWithException(IllegalStateException("OPPO registration pending"))
                    }
                }

                // These status callbacks do nothing; only onRegister and onError can finish the
                // request.
                override fun onUnRegister(responseCode: Int, packageName: String?, callBackResult: String?) = Unit
                override fun onSetPushTime(responseCode: Int, pushTime: String?) = Unit
                override fun onGetPushStatus(responseCode: Int, status: Int) = Unit
                override fun onGetNotificationStatus(responseCode: Int, status: Int) = Unit
                override fun onError(responseCode: Int, errorMessage: String?, packageName: String?, callBackResult: String?) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(IllegalStateException("OPPO registration pending"))
                    }
                }
            })
        }
    }

    /**
     * Suspends until the switch callback reports back, with the same 25-second limit and
     * late-success correction as registration. The correction only applies when enabling.
     */
    override suspend fun setEnabled(enabled: Boolean) {
        withTimeout(25_000L) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val callback = object : ISetAppNotificationCallBackService {
                    override fun onSetAppNotificationSwitch(responseCode: Int) {
                        // A successful enable arriving after the request has ended still needs correcting.
                        if (enabled && responseCode == 0 && !continuation.isActive) VendorPush.correctLateEnable()
                        if (continuation.isActive) {
                            if (responseCode == 0) continuation.resume(Unit)
                            else continuation.resumeWithException(IllegalStateException("OPPO push switch pending"))
                        }
                    }
                }
                // The callback is built before the request is made, so a reply that comes back
                // straight away can still resume the coroutine.
                if (enabled) HeytapPushManager.enableAppNotificationSwitch(callback)
                else HeytapPushManager.disableAppNotificationSwitch(callback)
            }
        }
    }
}
