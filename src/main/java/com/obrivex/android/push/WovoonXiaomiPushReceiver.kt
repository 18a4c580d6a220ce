/*
 * When Xiaomi reports a registration result while registration is not allowed, it asks VendorPush
 * to correct the enabled state. The message contents are not read.
 */
package com.obrivex.android.push

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class WovoonXiaomiPushReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        if (!VendorPush.registrationAllowed(context)) VendorPush.correctLateEnable()
    }
}
