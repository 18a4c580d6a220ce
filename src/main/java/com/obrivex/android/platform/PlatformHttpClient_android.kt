/*
 * Builds a Ktor client on the OkHttp engine, running the caller's configuration first and then
 * setting AndroidGatewayDns.instance as OkHttp's DNS resolver.
 */
package com.obrivex.android.platform

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

fun platformHttpClient(configure: HttpClientConfig<*>.() -> Unit): HttpClient =
    HttpClient(OkHttp) {
        configure()
        engine {
            config {
                dns(AndroidGatewayDns.instance)
            }
        }
    }
