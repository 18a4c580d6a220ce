// Stand-in for a service the Huawei HMS push SDK declares in its manifest, which no registry
// serves: the app only enables or disables it by name.
package com.huawei.hms.support.api.push.service

import android.app.Service
import android.content.Intent

class HmsMsgService : Service() {
    override fun onBind(intent: Intent?) = null
}
