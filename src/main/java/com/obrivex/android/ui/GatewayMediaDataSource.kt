/*
 * Creates OkHttp-backed media data source factories whose host lookups go through the gateway DNS.
 * A lazily built shared client is returned as is, or copied with two-second timeouts for prefetch.
 */
package com.obrivex.android.ui

import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.obrivex.android.platform.AndroidGatewayDns
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

private val mediaHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .dns(AndroidGatewayDns.instance)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()
}

/** Media data source resolved through the gateway DNS; prefetch requests use short timeouts. */
fun gatewayMediaDataSource(prefetch: Boolean = false): OkHttpDataSource.Factory {
    val client = if (prefetch) {
        // newBuilder keeps the shared client's DNS and redirect settings, so prefetch changes only
        // the connect and read timeouts.
        mediaHttpClient.newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .build()
    } else {
        mediaHttpClient
    }
    return OkHttpDataSource.Factory(client).setUserAgent("wovan-android/1.3.41")
}
