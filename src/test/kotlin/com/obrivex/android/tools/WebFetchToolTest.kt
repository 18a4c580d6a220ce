package com.obrivex.android.tools

import com.obrivex.android.TestServer
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.RuntimeToolContext
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Test

/** web_fetch's address check, with a resolver standing in for DNS (TEST-NET-3 is a documentation address). */
class WebFetchToolTest {
    private val server = TestServer.server

    @Test
    fun theConnectionUsesTheAddressesThatPassedTheCheck() {
        // A name whose answer changes between lookups: a public address first, then this machine.
        var lookups = 0
        val changing = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                listOf(InetAddress.getByName(if (lookups++ == 0) "203.0.113.7" else "127.0.0.1"))
        }
        val port = server.baseUrl.substringAfterLast(':').toInt()
        val result = runBlocking {
            WebFetchTool(changing).execute(
                mapOf("url" to JsonValue.str("http://changing.example:$port/api/public/announcements")),
                RuntimeToolContext("c1", null),
            )
        }
        assertEquals("拒绝抓取内网/本地地址", result)
    }
}
