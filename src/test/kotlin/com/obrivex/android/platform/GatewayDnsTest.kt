package com.obrivex.android.platform

import com.obrivex.android.TestServer
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.HttpsFront

/**
 * Gateway host resolution as AndroidGatewayDns wires it (GatewayDns over HttpsGatewayLookup), asking
 * the stand-in's DNS-over-HTTPS resolver, and the game tunnel that dials what it resolves. The
 * zone's address is a documentation one (TEST-NET-3) that nothing dials: the tunnel's connector
 * takes it to the stand-in on this machine.
 */
class GatewayDnsTest {
    private val server = TestServer.server
    private val https = HttpsFront(server).start()

    @After
    fun stop() = https.stop()

    private fun secureLookup(): HttpsGatewayLookup {
        val keys = KeyStore.getInstance("PKCS12").apply { https.trustStore.inputStream().use { load(it, HttpsFront.PASSWORD.toCharArray()) } }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            .trustManagers.single() as X509TrustManager
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return HttpsGatewayLookup(OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trust).build(), "${https.baseUrl}/dns-query".toHttpUrl())
    }

    private fun tunnelled(port: Int, request: String): String = Socket("127.0.0.1", port).use { socket ->
        socket.getOutputStream().write(request.toByteArray())
        socket.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

    @Test
    fun gatewayHostResolvesThroughDohAndTheGameTunnelReachesIt() {
        server.dns.zone["gateway.example"] = listOf("203.0.113.7")
        val noSystemDns = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = throw UnknownHostException("system DNS asked for $hostname")
        }
        val dns = GatewayDns(secureLookup()::lookup, noSystemDns)
        assertEquals(listOf("203.0.113.7"), dns.lookup("gateway.example").map { it.hostAddress })

        val dialed = mutableListOf<String>()
        val standIn = server.baseUrl.substringAfterLast(':').toInt()
        GameDnsTunnel(dns) { address -> dialed += address.hostAddress!!; Socket("127.0.0.1", standIn) }.use { tunnel ->
            val reply = tunnelled(
                tunnel.port,
                "CONNECT gateway.example:443 HTTP/1.1\r\n\r\nGET /api/public/announcements HTTP/1.1\r\nHost: gateway.example\r\nConnection: close\r\n\r\n",
            )
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 Connection Established\r\n\r\nHTTP/1.1 200"))
            assertTrue(reply, reply.contains("\"success\":true"))
            // A host outside the gateway's is refused before any lookup or dial.
            assertTrue(tunnelled(tunnel.port, "CONNECT example.org:443 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 403"))
        }
        assertEquals(listOf("203.0.113.7"), dialed)
        // The second lookup (the tunnel's) came from GatewayDns's cache.
        assertEquals(listOf("gateway.example"), server.dns.queries)
    }
}
