// Stand-in for the OPPO / Heytap push SDK (msp push), which no registry serves: only the members
// the app calls. Push is a service that is not rebuilt: the device reports no push support, and
// requests fail through their callbacks.
package com.heytap.msp.push

import android.content.Context
import com.heytap.msp.push.callback.ICallBackResultService
import com.heytap.msp.push.callback.ISetAppNotificationCallBackService

object HeytapPushManager {
    private const val UNAVAILABLE = -1

    fun init(context: Context, debug: Boolean) = Unit
    fun isSupportPush(context: Context) = false
    fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) =
        callback.onError(UNAVAILABLE, "OPPO push unavailable", context.packageName, null)
    fun enableAppNotificationSwitch(callback: ISetAppNotificationCallBackService) = callback.onSetAppNotificationSwitch(UNAVAILABLE)
    fun disableAppNotificationSwitch(callback: ISetAppNotificationCallBackService) = callback.onSetAppNotificationSwitch(UNAVAILABLE)
}
