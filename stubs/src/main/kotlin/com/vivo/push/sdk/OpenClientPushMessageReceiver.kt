// Stand-in for the vivo push SDK's receiver base class, which no registry serves: nothing
// delivers registration ids here.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    open fun onReceiveRegId(context: Context, regId: String?) = Unit
    override fun onReceive(context: Context, intent: Intent) = Unit
}
