/*
 * Drives Huawei push through HMS. Construction initialises AGConnect on the China route before any
 * call. registration fetches a token on the IO dispatcher because getToken blocks. setEnabled
 * turns the Task from turnOnPush or turnOffPush into a coroutine limited to 25 seconds.
 */
package com.obrivex.android.push

import android.content.Context
import com.huawei.agconnect.AGCRoutePolicy
import com.huawei.agconnect.AGConnectInstance
import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class HuaweiPushSdk(private val context: Context) : VendorPushSdk {
    init {
        AGConnectInstance.initialize(
            context,
            AGConnectOptionsBuilder()
                .setAppId("YOUR_HUAWEI_APP_ID")
                .setClientId("YOUR_HUAWEI_APP_ID")
                .setPackageName(context.packageName)
                .setRoutePolicy(AGCRoutePolicy.CHINA),
        )
    }

    /**
     * No timeout applies here, unlike setEnabled. A blank token throws IllegalStateException
     * through error.
     */
    override suspend fun registration(): String = withContext(Dispatchers.IO) {
        HmsInstanceId.getInstance(context)
            .getToken("YOUR_HUAWEI_APP_ID", "HCM")!!
            .takeIf(String::isNotBlank)
            ?: error("Push token pending")
    }

    override suspend fun setEnabled(enabled: Boolean) {
        withTimeout(25_000) {
            suspendCancellableCoroutine { continuation ->
                val client = HmsMessaging.getInstance(context)
                (if (enabled) client.turnOnPush() else client.turnOffPush())
                    .addOnCompleteListener { task ->
                        // The switch went on after the caller stopped waiting.
                        if (enabled && task.isSuccessful && !continuation.isActive)
                            VendorPush.correctLateEnable()
                        // Once the timeout has cancelled the wait, the continuation is inactive,
                        // so a late result resumes nothing. A failed task becomes
                        // IllegalStateException.
                        if (continuation.isActive) {
                            if (task.isSuccessful) continuation.resume(Unit)
                            else continuation.resumeWithException(IllegalStateException("Huawei push switch pending"))
                        }
                    }
            }
        }
    }
}
