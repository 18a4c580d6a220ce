// Stand-in for the Xiaomi MiPush SDK, which no registry serves: only the members the app calls,
// and the components the SDK declares in its manifest (enabled or disabled by name only). Push
// is a service that is not rebuilt: registering yields no registration id.
package com.xiaomi.mipush.sdk

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

object MiPushClient {
    fun registerPush(context: Context, appId: String, appKey: String) = Unit
    fun getRegId(context: Context): String? = null
    fun enablePush(context: Context) = Unit
    fun disablePush(context: Context) = Unit
    fun clearNotification(context: Context) = Unit
}

class MiPushCommandMessage

abstract class PushMessageReceiver : BroadcastReceiver() {
    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) = Unit
    override fun onReceive(context: Context, intent: Intent) = Unit
}

class PushMessageHandler : Service() {
    override fun onBind(intent: Intent?) = null
}

class MessageHandleService : Service() {
    override fun onBind(intent: Intent?) = null
}

class NotificationClickedActivity : Activity()
