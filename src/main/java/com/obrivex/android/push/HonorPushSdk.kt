/*
 * Wraps the Honor push client's callback API in VendorPushSdk suspend calls. Construction throws
 * IllegalStateException when the device lacks Honor push support, so registration and setEnabled
 * run only on an initialised client. Each call bridges one callback into a cancellable coroutine
 * limited to 25 seconds.
 */
package com.obrivex.android.push

import android.content.Context
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal class HonorPushSdk(context: Context) : VendorPushSdk {
    private val client = HonorPushClient.getInstance()

    init {
        check(client.checkSupportHonorPush(context)) { "Honor push unavailable" }
        client.init(context, false)
    }

    /**
     * A null or blank token fails the call instead of returning. If no callback arrives within 25
     * seconds, TimeoutCancellationException is thrown.
     */
    override suspend fun registration(): String = withTimeout(25_000) {
        suspendCancellableCoroutine { continuation ->
            client.getPushToken(object : HonorPushCallback<String> {
                override fun onSuccess(token: String?) {
                    // After a timeout the continuation is no longer active, so a late callback is
                    // dropped instead of resuming twice.
                    if (!continuation.isActive) return
                    token?.takeIf(String::isNotBlank)
                        ?.let(continuation::resume)
                        ?: continuation.resumeWithException(IllegalStateException("Push token pending"))
                }

                override fun onFailure(code: Int, message: String?) {
                    if (continuation.isActive)
                        continuation.resumeWithException(IllegalStateException("Honor registration pending"))
                }
            })
        }
    }

    override suspend fun setEnabled(enabled: Boolean) {
        withTimeout(25_000) {
            suspendCancellableCoroutine { continuation ->
                val callback = object : HonorPushCallback<Void> {
                    override fun onSuccess(value: Void?) {
                        // The switch went on after the caller stopped waiting.
                        if (enabled && !continuation.isActive) VendorPush.correctLateEnable()
                        if (continuation.isActive) continuation.resume(Unit)
                    }

                    override fun onFailure(code: Int, message: String?) {
                        if (continuation.isActive)
                            continuation.resumeWithException(IllegalStateException("Honor push switch pending"))
                    }
                }
                // One callback serves both directions. Only an enable that finishes after the wait
                // ended triggers the correction.
                if (enabled) client.turnOnNotificationCenter(callback)
                else client.turnOffNotificationCenter(callback)
            }
        }
    }
}
