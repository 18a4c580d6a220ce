// Stand-in for services the Xiaomi MiPush SDK declares in its manifest, which no registry serves:
// the app only enables or disables them by name.
package com.xiaomi.push.service

import android.app.Service
import android.content.Intent

class XMPushService : Service() {
    override fun onBind(intent: Intent?) = null
}

class XMJobService : Service() {
    override fun onBind(intent: Intent?) = null
}
