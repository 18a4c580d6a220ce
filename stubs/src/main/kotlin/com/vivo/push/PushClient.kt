// Stand-in for the vivo push SDK, which no registry serves: only the members the app calls. Push
// is a service that is not rebuilt: the device reports no vivo push support, and requests fail
// through their listeners.
package com.vivo.push

import android.content.Context
import com.vivo.push.listener.IPushQueryActionListener

fun interface IPushActionListener {
    fun onStateChanged(state: Int)
}

class PushConfig private constructor(val agreePrivacyStatement: Boolean) {
    class Builder {
        private var agreed = false
        fun agreePrivacyStatement(value: Boolean) = apply { agreed = value }
        fun build() = PushConfig(agreed)
    }
}

class PushClient private constructor() {
    val isSupport: Boolean get() = false

    fun initialize(config: PushConfig) = Unit
    fun turnOnPush(listener: IPushActionListener) = listener.onStateChanged(UNAVAILABLE)
    fun turnOffPush(listener: IPushActionListener) = listener.onStateChanged(UNAVAILABLE)
    fun getRegId(listener: IPushQueryActionListener) = listener.onFail(UNAVAILABLE)

    companion object {
        private const val UNAVAILABLE = 101
        private val client = PushClient()
        fun getInstance(context: Context) = client
    }
}
