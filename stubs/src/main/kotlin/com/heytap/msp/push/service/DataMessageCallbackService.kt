// Stand-in for services the OPPO / Heytap push SDK declares in its manifest, which no registry
// serves: the app only enables or disables them by name.
package com.heytap.msp.push.service

import android.app.Service
import android.content.Intent

class DataMessageCallbackService : Service() {
    override fun onBind(intent: Intent?) = null
}

class CompatibleDataMessageCallbackService : Service() {
    override fun onBind(intent: Intent?) = null
}
