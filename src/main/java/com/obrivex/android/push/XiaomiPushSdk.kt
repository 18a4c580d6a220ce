/*
 * Drives Xiaomi push on the IO dispatcher. Registration is requested first, and the stored id is
 * then polled until it appears. Enabling requires registration to be allowed; disabling also
 * clears shown notifications.
 */
package com.obrivex.android.push

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class XiaomiPushSdk(private val context: Context) : VendorPushSdk {
    override suspend fun registration(): String = withContext(Dispatchers.IO) {
        // Throws IllegalStateException before any SDK call when registration is not allowed.
        check(VendorPush.registrationAllowed(context))
        MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID", "")
        // Only the polling is time-limited. At 250 ms per poll, that is about 100 checks before
        // TimeoutCancellationException is thrown.
        withTimeout(25_000L) {
            // Poll until the SDK has stored a registration id.
            var token = MiPushClient.getRegId(context).orEmpty()
            while (token.isBlank()) {
                delay(250)
                token = MiPushClient.getRegId(context).orEmpty()
            }
            token
        }
    }

    override suspend fun setEnabled(enabled: Boolean) {
        withContext(Dispatchers.IO) {
            if (enabled) {
                check(VendorPush.registrationAllowed(context))
                MiPushClient.enablePush(context)
            } else {
                // Clearing notifications after disabling removes ones that are already shown.
                MiPushClient.disablePush(context)
                MiPushClient.clearNotification(context)
            }
        }
    }
}
