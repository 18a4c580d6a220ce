/*
 * Runs a loopback HTTP CONNECT proxy that tunnels only targets accepted by parseGameTunnelTarget,
 * resolving them through the injected Dns. An accept loop hands each client to handle, which holds
 * one of 32 semaphore slots until the connection ends. Open client and remote sockets share one
 * set, so close can unblock their pending reads.
 */
package com.obrivex.android.platform

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo
import okhttp3.Dns

/** Local HTTP CONNECT proxy that only tunnels gateway hosts on port 443, resolved through [dns]. */
class GameDnsTunnel(private val dns: Dns, private val connect: (InetAddress) -> Socket = { address ->
    Socket().also {
        // A connect that fails or times out after 3 seconds closes the fresh socket before
        // rethrowing.
        try { it.connect(InetSocketAddress(address, 443), 3_000) } catch (error: Exception) { it.close(); throw error }
    }
}) : Closeable {
    private val listener = ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"))
    private val slots = Semaphore(32)
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val workers = Executors.newCachedThreadPool { Thread(it, "game-dns-tunnel").apply { isDaemon = true } }
    val port get() = listener.localPort

    init {
        workers.execute {
            while (!listener.isClosed) {
                val socket = try { listener.accept() } catch (_: IOException) { break }
                // This check does not block, so a 33rd concurrent client is closed at once instead
                // of queuing.
                if (!slots.tryAcquire()) { socket.close(); continue }
                sockets += socket
                workers.execute { handle(socket) }
            }
        }
    }

    private fun handle(socket: Socket) {
        try { serve(socket) } catch (_: Exception) {} finally { sockets -= socket; runCatching { socket.close() }; slots.release() }
    }

    private fun serve(client: Socket) {
        client.soTimeout = 5_000
        val input = client.inputStream
        val request = StringBuilder()
        // Reads byte by byte so that no bytes after the blank line are consumed before tunnelling
        // starts.
        while (request.length < 8_192 && !request.endsWith("\r\n\r\n")) {
            val byte = input.read(); if (byte < 0) return; request.append(byte.toChar())
        }
        val target = parseGameTunnelTarget(request.toString())
            ?: return client.outputStream.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        // Tries at most eight addresses, skipping non-public ones, and keeps the first that
        // connects. If none connects, the exception reaches handle and the client is closed
        // without a reply.
        val remote = dns.lookup(target).take(8).firstNotNullOfOrNull { address ->
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress || address.isMulticastAddress) return@firstNotNullOfOrNull null
            try { connect(address) } catch (_: IOException) { null }
        } ?: throw IOException("No reachable game endpoint")
        sockets += remote
        try {
            remote.soTimeout = 300_000; client.soTimeout = 300_000
            client.outputStream.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
            // Client-to-remote copying runs on another worker. At client EOF it half-closes the
            // remote, so the server sees the end of input while replies still flow back.
            val upload = workers.submit { try { input.copyTo(remote.outputStream, 32_768); runCatching { remote.shutdownOutput() } } catch (_: IOException) { runCatching { remote.close() } } }
            try { remote.inputStream.copyTo(client.outputStream, 32_768) } finally { runCatching { remote.close() }; runCatching { client.close() }; upload.cancel(true) }
        } finally { sockets -= remote; runCatching { remote.close() } }
    }

    // Closing the listener ends the accept loop, and closing the tracked sockets unblocks the copy
    // loops. The pool is then interrupted and given one second to finish.
    override fun close() { listener.close(); sockets.forEach { runCatching { it.close() } }; workers.shutdownNow(); workers.awaitTermination(1, TimeUnit.SECONDS) }
}
