/*
 * Builds one shared `Dns` lazily on first use, wiring `GatewayDns` to an HTTPS lookup, the active
 * network and console logging.
 */
package com.obrivex.android.platform

import android.net.ConnectivityManager
import com.obrivex.android.runtime.AndroidAppHolder
import okhttp3.Dns

object AndroidGatewayDns {
    val instance: Dns by lazy {
        GatewayDns(
            secureLookup = HttpsGatewayLookup()::lookup,
            networkKey = {
                val app = AndroidAppHolder.appContext
                app?.getSystemService(ConnectivityManager::class.java)?.activeNetwork
            },
            diagnostic = { println("GatewayDns: $it") }
        )
    }
}
