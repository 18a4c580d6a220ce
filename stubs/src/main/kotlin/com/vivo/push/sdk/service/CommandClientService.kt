// Stand-in for a service the vivo push SDK declares in its manifest, which no registry serves:
// the app only enables or disables it by name.
package com.vivo.push.sdk.service

import android.app.Service
import android.content.Intent

class CommandClientService : Service() {
    override fun onBind(intent: Intent?) = null
}
