/*
 * Resolves gateway hosts through an injected secure lookup, caching answers for at most 60 seconds
 * per network. It falls back to the system resolver when that lookup fails or is backing off. A
 * change in networkKey flushes both the cache and the per-host backoff times.
 * decodeGatewayDnsAnswer turns a raw DNS response into a GatewayDnsAnswer, following CNAMEs and
 * rejecting non-public addresses.
 */
package com.obrivex.android.platform

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import org.xbill.DNS.ARecord
import org.xbill.DNS.CNAMERecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Opcode
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/** Resolves gateway hosts through [secureLookup] with a short per-network cache, falling back to [systemDns]. */
class GatewayDns(
    private val secureLookup: (String) -> GatewayDnsAnswer,
    private val systemDns: Dns = Dns.SYSTEM,
    private val networkKey: () -> Any? = { null },
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val diagnostic: (String) -> Unit = {},
) : Dns {
    private data class Entry(val answer: GatewayDnsAnswer, val expiresAt: Long)
    // Both maps are guarded by the lock in lookup and hold at most 256 hosts. mutableMapOf keeps
    // insertion order, so eviction drops the oldest inserted key.
    private val cache = mutableMapOf<String, Entry>()
    private val retryAfter = mutableMapOf<String, Long>()
    private var activeNetwork: Any? = null

    override fun lookup(hostname: String): List<InetAddress> {
        val host = hostname.lowercase()
        if (!isGatewayDnsHost(host)) return systemDns.lookup(hostname)
        var cached: GatewayDnsAnswer? = null
        // The secure lookup runs inside this lock, so concurrent lookups for any host wait for it.
        synchronized(this) {
            val generation = networkKey()
            if (generation != activeNetwork) {
                cache.clear()
                retryAfter.clear()
                activeNetwork = generation
            }
            cached = cache[host]?.takeIf { it.expiresAt > nowMillis() }?.answer
            if (cached == null) {
                cache.remove(host)
                if (cache.size >= 256) cache.remove(cache.keys.first())
                if (retryAfter.size >= 256) retryAfter.remove(retryAfter.keys.first())
                if (nowMillis() >= (retryAfter[host] ?: Long.MIN_VALUE)) {
                    retryAfter.remove(host)
                    try {
                        val answer = secureLookup(host)
                        if (answer.addresses.isEmpty()) throw UnknownHostException("Empty secure DNS answer")
                        // A TTL of 300 becomes 60, expiring 60,000 ms later. A TTL of 0 is
                        // returned once but never cached.
                        val ttl = answer.ttlSeconds.coerceIn(0, 60)
                        // If the network changed during the lookup, the result is still returned
                        // but not stored under the new network.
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

internal val gatewayDnsHosts = setOf("www.gateway.example", "gateway.example")

/**
 * Accepts the two fixed hosts, or exactly one label of 1 to 63 lowercase letters, digits or inner
 * hyphens under app.gateway.example. So x.app.gateway.example passes and x.y.app.gateway.example
 * does not.
 */
internal fun isGatewayDnsHost(host: String): Boolean =
    host in gatewayDnsHosts || (host.endsWith(".app.gateway.example") && host.removeSuffix(".app.gateway.example").matches(Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")))

internal fun decodeGatewayDnsAnswer(host: String, body: ByteArray): GatewayDnsAnswer {
    try {
        val message = Message(body)
        val header = message.header
        // Accepts only a non-truncated NOERROR response to a standard query carrying ID 0.
        if (
            !header.getFlag(Flags.QR.toInt()) ||
            header.getFlag(Flags.TC.toInt()) ||
            header.opcode != Opcode.QUERY ||
            message.rcode != Rcode.NOERROR ||
            header.id != 0
        ) throw IOException("Unusable secure DNS status")
        val question = message.getSection(Section.QUESTION).singleOrNull()
        if (
            question == null ||
            question.type != Type.A ||
            question.dClass != DClass.IN ||
            question.name != Name.fromString("$host.")
        ) throw IOException("Mismatched secure DNS question")
        val records = message.getSection(Section.ANSWER)
        if (records.size > 64) throw IOException("Too many secure DNS records")
        var name = question.name
        val visited = mutableSetOf<Name>()
        // Starting at 60 caps the returned TTL, and each record seen can only lower it. A CNAME
        // with TTL 30 pointing to an A record with TTL 120 gives 30.
        var minimumTtl = 60L
        // Follow the CNAME chain for at most eight hops.
        repeat(8) {
            if (!visited.add(name)) throw IOException("Cyclic secure DNS answer")
            val recordsForName = records.filter { it.name == name && it.dClass == DClass.IN }
            val addresses = recordsForName
                .filterIsInstance<ARecord>()
                .map { record ->
                    minimumTtl = minOf(minimumTtl, record.ttl)
                    // Builds the address from raw bytes without a lookup and names it after the
                    // queried host rather than any alias. One non-public address rejects the whole
                    // answer.
                    InetAddress.getByAddress(host, record.address.address).also { address ->
                        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress || address.isMulticastAddress) {
                            throw IOException("Non-public secure DNS address")
                        }
                    }
                }
            if (addresses.isNotEmpty()) return GatewayDnsAnswer(addresses.distinct(), minimumTtl)
            // A name without addresses must have exactly one CNAME, whose target becomes the next
            // name.
            val alias = recordsForName.filterIsInstance<CNAMERecord>().singleOrNull()
                ?: throw IOException("No secure DNS address")
            minimumTtl = minOf(minimumTtl, alias.ttl)
            name = alias.target
        }
        throw IOException("Secure DNS CNAME chain too long")
    } catch (error: IOException) {
        // Other exceptions become a generic IOException, so callers handle a single type.
        throw error
    } catch (exception: Exception) {
        throw IOException("Malformed secure DNS response")
    }
}
