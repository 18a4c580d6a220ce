package com.obrivex.android.platform

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/** Resolves gateway hosts through [secureLookup] with a short per-network cache, falling back to [systemDns]. */
class GatewayDns(
    private val secureLookup: (String) -> GatewayDnsAnswer,
    private val systemDns: Dns = Dns.SYSTEM,
    private val networkKey: () -> Any? = { null },
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val diagnostic: (String) -> Unit = {},
) : Dns {
    private data class Entry(val answer: GatewayDnsAnswer, val expiresAt: Long)
    private val cache = mutableMapOf<String, Entry>()
    private val retryAfter = mutableMapOf<String, Long>()
    private var activeNetwork: Any? = null

    override fun lookup(hostname: String): List<InetAddress> {
        val host = hostname.lowercase()
        if (!isGatewayDnsHost(host)) return systemDns.lookup(hostname)
        var cached: GatewayDnsAnswer? = null
        // The secure lookup runs under this lock, so concurrent gateway lookups wait on each
        // other.
        synchronized(this) {
            val generation = networkKey()
            // A changed network key drops every cached answer and backoff.
            if (generation != activeNetwork) {
                cache.clear()
                retryAfter.clear()
                activeNetwork = generation
            }
            cached = cache[host]?.takeIf { it.expiresAt > nowMillis() }?.answer
            if (cached == null) {
                cache.remove(host)
                // mutableMapOf keeps insertion order, so the oldest key is evicted at 256 entries.
                if (cache.size >= 256) cache.remove(cache.keys.first())
                if (retryAfter.size >= 256) retryAfter.remove(retryAfter.keys.first())
                // After a failure, that host skips secure lookup for 5 seconds and uses system DNS
                // instead.
                if (nowMillis() >= (retryAfter[host] ?: Long.MIN_VALUE)) {
                    retryAfter.remove(host)
                    try {
                        val answer = secureLookup(host)
                        if (answer.addresses.isEmpty()) throw UnknownHostException("Empty secure DNS answer")
                        // The TTL is clamped to 0..60 s. An answer with 300 is cached for 60 s,
                        // and one with 0 or less is returned but not cached.
                        val ttl = answer.ttlSeconds.coerceIn(0, 60)
                        if (ttl > 0 && generation == networkKey()) cache[host] = Entry(answer, nowMillis() + ttl * 1_000)
                        diagnostic("secure_ok")
                        cached = answer
                    } catch (error: IOException) {
                        if (generation == networkKey()) retryAfter[host] = nowMillis() + 5_000
                        diagnostic("secure_failed_${error::class.java.simpleName}")
                    }
                }
            }
        }
        if (cached != null) return cached!!.addresses
        diagnostic("system_fallback")
        return systemDns.lookup(hostname)
    }
}
