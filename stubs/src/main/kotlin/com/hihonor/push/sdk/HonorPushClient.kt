// Stand-in for the Honor push SDK, which no registry serves: only the members the app calls.
// Push is a service that is not rebuilt: the device reports no Honor push support, and every
// request fails through its callback.
package com.hihonor.push.sdk

import android.app.Service
import android.content.Context
import android.content.Intent

interface HonorPushCallback<T> {
    fun onSuccess(value: T?)
    fun onFailure(code: Int, message: String?)
}

class HonorPushClient private constructor() {
    fun checkSupportHonorPush(context: Context) = false
    fun init(context: Context, autoInitToken: Boolean) = Unit
    fun getPushToken(callback: HonorPushCallback<String>) = callback.onFailure(UNAVAILABLE, "Honor push unavailable")
    fun turnOnNotificationCenter(callback: HonorPushCallback<Void>) = callback.onFailure(UNAVAILABLE, "Honor push unavailable")
    fun turnOffNotificationCenter(callback: HonorPushCallback<Void>) = callback.onFailure(UNAVAILABLE, "Honor push unavailable")

    companion object {
        private const val UNAVAILABLE = -1
        private val client = HonorPushClient()
        fun getInstance() = client
    }
}

/** The service Honor delivers tokens to; nothing delivers here. */
abstract class HonorMessageService : Service() {
    open fun onNewToken(token: String?) = Unit
    override fun onBind(intent: Intent?) = null
}
