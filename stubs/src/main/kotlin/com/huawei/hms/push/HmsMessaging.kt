// Stand-in for Huawei HMS push, which no registry serves: only the members the app calls. There
// is no HMS Core here, so switching push on or off fails.
package com.huawei.hms.push

import android.app.Service
import android.content.Context
import android.content.Intent
import com.huawei.hmf.tasks.Task

class HmsMessaging private constructor() {
    fun turnOnPush() = Task<Void>(false)
    fun turnOffPush() = Task<Void>(false)

    companion object {
        fun getInstance(context: Context) = HmsMessaging()
    }
}

/** The service HMS delivers tokens to; nothing delivers here. */
abstract class HmsMessageService : Service() {
    open fun onNewToken(token: String?) = Unit
    override fun onBind(intent: Intent?) = null
}
