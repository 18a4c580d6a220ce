// Stand-in server: the DNS-over-HTTPS resolver the app asks for its gateway hosts (RFC 8484 POST of
// an application/dns-message query). It answers A queries from its own zone, which a test fills;
// any other name is NXDOMAIN.
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

class DnsArea {
    /** Host name (lower case, no trailing dot) -> its IPv4 addresses, with the TTL answered. */
    val zone = ConcurrentHashMap<String, List<String>>()
    var ttlSeconds = 30
    val queries = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** The wire answer to one wire query, or null when the query can't be read. */
    fun answer(query: ByteArray): ByteArray? {
        if (query.size < 17 || (query[4].toInt() shl 8 or (query[5].toInt() and 0xFF)) != 1) return null
        val labels = mutableListOf<String>()
        var at = 12
        while (at < query.size && query[at].toInt() != 0) {
            val length = query[at].toInt() and 0xFF
            if (length > 63 || at + 1 + length >= query.size) return null
            labels += String(query, at + 1, length, Charsets.US_ASCII)
            at += 1 + length
        }
        val questionEnd = at + 5
        if (questionEnd > query.size) return null
        val type = (query[at + 1].toInt() and 0xFF) shl 8 or (query[at + 2].toInt() and 0xFF)
        val name = labels.joinToString(".").lowercase()
        queries += name
        val addresses = zone[name].orEmpty().takeIf { type == 1 }.orEmpty()
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(query, 0, 2)
            // QR, the query's RD, RA; NXDOMAIN when the zone has no such name.
            writeShort(0x8000 or (query[2].toInt() and 0x01 shl 8) or 0x0080 or (if (zone.containsKey(name)) 0 else 3))
            writeShort(1); writeShort(addresses.size); writeShort(0); writeShort(0)
            write(query, 12, questionEnd - 12)
            addresses.forEach { address ->
                writeShort(0xC00C); writeShort(1); writeShort(1); writeInt(ttlSeconds); writeShort(4)
                write(InetAddress.getByName(address).address)
            }
        }
        return out.toByteArray()
    }
}

fun Routing.dnsRoutes(area: DnsArea) {
    post("/dns-query") {
        val answer = area.answer(call.receive<ByteArray>()) ?: return@post call.badRequest("malformed DNS query")
        call.respondBytes(answer, ContentType("application", "dns-message"), HttpStatusCode.OK)
    }
}
