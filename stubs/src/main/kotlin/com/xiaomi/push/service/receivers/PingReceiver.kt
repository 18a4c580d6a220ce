// Stand-in for a receiver the Xiaomi MiPush SDK declares in its manifest, which no registry
// serves: the app only enables or disables it by name.
package com.xiaomi.push.service.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit
}
