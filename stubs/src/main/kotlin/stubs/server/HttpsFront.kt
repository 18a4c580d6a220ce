// Stand-in server: an HTTPS front on a port of its own that passes each connection on to the
// server's plain HTTP port, for the app code that accepts only https addresses (the updater).
// Its certificate is self-signed for 127.0.0.1 and made with the JDK's keytool; a client trusts
// it through the key store in [HttpsFront.trustStore] (password [HttpsFront.PASSWORD]).
package stubs.server

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class HttpsFront(private val server: StandInServer) {
    val trustStore: File = File.createTempFile("stand-in", ".p12").apply { delete(); deleteOnExit() }
    private var listener: ServerSocket? = null

    /** https://127.0.0.1:<port>, once started. */
    lateinit var baseUrl: String
        private set

    fun start(): HttpsFront {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", trustStore.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { "keytool: " + made.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { trustStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(managers, null, null) }
        val socket = tls.serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        listener = socket
        baseUrl = "https://127.0.0.1:${socket.localPort}"
        // Public media addresses are given through the front while it runs.
        server.community.publicOrigin = baseUrl
        val port = server.baseUrl.substringAfterLast(':').toInt()
        thread(isDaemon = true, name = "stand-in-https") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching {
                        Socket("127.0.0.1", port).use { backend ->
                            val back = thread(isDaemon = true) { pipe(backend.getInputStream(), client.getOutputStream()) }
                            pipe(client.getInputStream(), backend.getOutputStream())
                            backend.shutdownOutput()
                            back.join()
                        }
                    }
                    runCatching { client.close() }
                }
            }
        }
        return this
    }

    fun stop() {
        runCatching { listener?.close() }
        trustStore.delete()
    }

    private fun pipe(input: InputStream, output: OutputStream) {
        runCatching {
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                output.flush()
            }
        }
    }

    companion object {
        const val PASSWORD = "stand-in"
    }
}
