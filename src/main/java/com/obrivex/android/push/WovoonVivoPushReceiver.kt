/*
 * Receives vivo registration ids. Once privacy consent is accepted, it starts vivo push and then
 * passes on the id, which may be null; without consent the id is dropped.
 */
package com.obrivex.android.push

import android.content.Context
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.obrivex.android.StartupPrivacyConsent

class WovoonVivoPushReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(context: Context, regId: String?) {
        if (StartupPrivacyConsent.isAccepted(context)) {
            VivoPush.startAfterConsent(context)
            VivoPush.registrationChanged(regId)
        }
    }
}
