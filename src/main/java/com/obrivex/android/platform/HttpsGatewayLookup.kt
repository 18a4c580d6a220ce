/*
 * Sends an A-record query for a host over DNS-over-HTTPS. lookup builds the wire-format query and
 * POSTs it, and execute checks the reply's status, content type and size before decoding it. One
 * transient network error is retried with the same request. The decoded TTL is then reduced by the
 * HTTP Age header.
 */
package com.obrivex.android.platform

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Type

/**
 * Redirects are not followed, so a 3xx reply fails the success check in execute; the call timeout
 * caps each attempt at 4 seconds.
 */
class HttpsGatewayLookup(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
    private val endpoint: HttpUrl = "https://YOUR-ACCOUNT-ID.aliyunhttpdns.com/dns-query".toHttpUrl(),
) {
    init {
        require(endpoint.isHttps)
    }

    fun lookup(host: String): GatewayDnsAnswer {
        require(isGatewayDnsHost(host))
        // A zero message ID keeps identical queries byte-identical, so HTTP caches can reuse
        // answers.
        val query = Message.newQuery(
            Record.newRecord(Name.fromString("$host."), Type.A, DClass.IN)
        ).apply { header.setID(0) }
        val request = Request.Builder()
            .url(endpoint)
            .post(query.toWire().toRequestBody("application/dns-message".toMediaType()))
            .header("Accept", "application/dns-message")
            .build()
        // Timeouts surface as InterruptedIOException and are retried; an error from the second
        // execute propagates.
        return try {
            execute(request, host)
        } catch (error: IOException) {
            // Retry once on transient network failures unless the thread was interrupted.
            if (
                Thread.currentThread().isInterrupted ||
                (error !is InterruptedIOException &&
                    error !is SocketException &&
                    error !is UnknownHostException &&
                    error !is EOFException)
            ) throw error
            execute(request, host)
        }
    }

    private fun execute(request: Request, host: String): GatewayDnsAnswer = client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("Secure DNS HTTP failure")
        val contentType = response.body?.contentType()?.let { "${it.type}/${it.subtype}" }
        if (contentType != "application/dns-message") throw IOException("Unexpected secure DNS content type")
        val source = response.body?.source() ?: throw IOException("Missing secure DNS response")
        // Asks for one byte past the 65,536-byte message limit: more buffered means oversized,
        // otherwise the whole reply is buffered.
        source.request(65_537L)
        if (source.buffer.size > 65_536L) throw IOException("Oversized secure DNS response")
        decodeGatewayDnsAnswer(host, source.readByteArray()).let { answer ->
            val age = response.header("Age")?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            answer.copy(ttlSeconds = (answer.ttlSeconds - age).coerceAtLeast(0L))
        }
    }
}
