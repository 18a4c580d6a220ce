/*
 * Fetches one http(s) page for the agent and returns it as plain text, cut to a character limit.
 * execute validates the start URL, sends GETs through request, and follows 3xx responses itself,
 * passing each Location through resolveRedirect and validateUrl before the next hop. Hosts are
 * checked twice: validateUrl applies isBlockedHost and checkedLookup first, and the OkHttp DNS
 * hook sends every connection lookup through checkedLookup again. Both lookups use the resolver
 * given to the constructor.
 */
package com.obrivex.android.tools

import com.obrivex.android.core.IntegerSchema
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ObjectSchema
import com.obrivex.android.core.Schema
import com.obrivex.android.core.StringSchema
import com.obrivex.android.core.Tool
import com.obrivex.android.core.ToolContext
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.isSuccess
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * web_fetch：抓取目标 http(s) 页面文本，返回给 Agent 做资料参考。
 *
 * 防护要点：
 * - 仅允许 http / https；
 * - 拒绝内网、loopback、link-local、保留网段（SSRF 防护），按 host 字符串及其 DNS 解析出的全部地址判定；
 *   连接时同样经 [resolver] 解析并校验，只连校验过的地址；
 * - 最多 5 次重定向，且每次跳转都再次校验；
 * - 请求超时 30 秒；
 * - HTML 剥离标签压成纯文本，截断到 maxChars。
 */
class WebFetchTool(private val resolver: Dns = Dns.SYSTEM) : Tool {
    override val name = "web_fetch"
    override val description = "抓取一个 http(s) 网页并返回纯文本内容（用于查资料/参考）。"
    override val readOnly = true

    /**
     * One client serves every call. With expectSuccess off, non-2xx answers come back as responses
     * rather than exceptions, so execute can report the status code. The three timeouts limit the
     * whole request, the connect and socket inactivity separately.
     */
    private val httpClient = HttpClient(OkHttp) {
        followRedirects = false // 自行处理 3xx，每跳都过 SSRF 校验
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = TIMEOUT_MILLIS
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 20_000
        }
        engine {
            config {
                dns(object : Dns {
                    // Every hostname OkHttp resolves while connecting, redirect targets included,
                    // is checked again here, so a DNS answer that changes between validateUrl and
                    // the connect is still filtered.
                    override fun lookup(hostname: String): List<InetAddress> = checkedLookup(hostname)
                })
            }
        }
    }

    override val parameters: Schema = ObjectSchema(
        properties = listOf(
            "url" to StringSchema(""),
            "max_chars" to IntegerSchema("", nullable = true),
        ),
        required = listOf("url"),
    )

    override suspend fun execute(args: Map<String, JsonValue>, context: ToolContext): String {
        val rawUrl = args["url"]?.stringValue ?: return "Error: 缺少 url"
        val startUrlResult = validateUrl(rawUrl)
        val startUrl = startUrlResult.getOrElse { return "Error: ${it.message}" }
        // max_chars defaults to 8000 and is clamped, so 100 becomes 500 and 100000 becomes 40000.
        val maxChars = (args["max_chars"]?.intValue ?: DEFAULT_MAX_CHARS.toLong()).toInt()
            .coerceIn(500, 40_000)

        // Network errors, timeouts and DNS rejections thrown inside the loop become the returned
        // text instead of propagating.
        return try {
            var currentUrl = startUrl
            var redirects = 0
            var response = request(currentUrl)
            while (response.status.value in 300..399) {
                // The post-increment compares before counting: checks at 0 through 4 pass, so five
                // hops are followed and a sixth 3xx returns the error.
                if (redirects++ >= MAX_REDIRECTS) return "Error: 重定向次数过多"
                val location = response.headers[HttpHeaders.Location] ?: return ""
                val nextUrl = resolveRedirect(currentUrl, location)
                    ?: return ""
                // Each hop is validated like the start URL, so a public page cannot redirect the
                // fetch to a local or private host.
                currentUrl = validateUrl(nextUrl).getOrElse { return "Error: ${it.message}" }
                response = request(currentUrl)
            }
            if (!response.status.isSuccess()) return "Error: HTTP ${response.status.value}"
            val html = response.bodyAsText()
            val text = htmlToText(html)
            // The limit counts characters of the extracted text, not of the raw HTML, and a marker
            // is added after the cut.
            if (text.length > maxChars) text.take(maxChars) + "\n…（已截断）" else text
        } catch (e: Exception) {
            "${e.message ?: e}"
        }
    }

    private suspend fun request(url: String): HttpResponse =
        HttpStatement(
            HttpRequestBuilder().apply {
                url(url)
                // Every hop is a plain GET with a fixed User-Agent, and no method or body from an
                // earlier request is carried across a redirect.
                header(HttpHeaders.UserAgent, "wovan-mobile/1.0")
                method = HttpMethod.Get
            },
            httpClient,
        ).execute()

    /** 校验 URL：协议白名单 + host 内网拒绝。返回规范化 URL 字符串，失败返回 Result.failure。 */
    private fun validateUrl(raw: String): Result<String> {
        return try {
            val url = Url(raw)
            // The scheme check runs before any DNS work, so non-http(s) URLs are rejected without
            // a lookup.
            if (url.protocol.name !in setOf("http", "https")) {
                error("仅支持 http(s) URL")
            }
            val host = url.host.lowercase().trim(*charArrayOf())
            if (host.isBlank()) error("URL 缺少 host")
            if (isBlockedHost(host)) error("拒绝抓取内网/本地地址")
            // The addresses are discarded. The call only serves to throw when the host resolves to
            // a blocked address or fails to resolve, and the catch turns that into a failure.
            checkedLookup(host)
            // The parsed Url's string form is returned, and later requests and relative redirects
            // are built from it.
            Result.success(url.toString())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /** 解析 host，任一地址落在内网/本地即拒绝；校验与连接都经此解析。 */
    private fun checkedLookup(host: String): List<InetAddress> =
        resolver.lookup(host).also { addresses ->
            if (addresses.any { isBlockedAddress(it) }) throw UnknownHostException("拒绝抓取内网/本地地址")
        }

    /** 跳转目标可能是相对路径，相对当前 URL 解析后再走同一套校验。 */
    private fun resolveRedirect(base: String, location: String): String? {
        // Absolute http(s) locations are used unchanged and are checked afterward by validateUrl.
        if (location.startsWith("http://") || location.startsWith("https://")) return location
        val baseUrl = runCatching { Url(base) }.getOrNull() ?: return null
        val scheme = baseUrl.protocol.name
        if (location.startsWith("//")) return "$scheme:$location"
        val sb = StringBuilder()
        sb.append(scheme).append("://").append(baseUrl.host)
        if (baseUrl.port != baseUrl.protocol.defaultPort) sb.append(":").append(baseUrl.port)
        val path = baseUrl.encodedPath
        if (location.startsWith("/")) {
            sb.append(location)
        } else {
            // A relative location replaces the last path segment. Base path /docs/page.html with
            // next.html gives /docs/next.html. Base path /page has an empty directory, so the
            // result is /next.html. The base query is dropped in every case.
            val directory = path.substringBeforeLast("/", "")
            sb.append(if (directory.isEmpty()) "/" else "$directory/").append(location)
        }
        return sb.toString()
    }

    private fun isBlockedHost(host: String): Boolean {
        // Name-based rejection covers only localhost forms and .local. Other names pass here and
        // are judged by the addresses checkedLookup returns.
        if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return true
        // IPv6 loopback / 未指定地址，以及 IPv4 未指定地址
        if (host == "::1" || host == "::" || host == "0.0.0.0") return true
        val v4Parts = parseIpv4(host)
        if (v4Parts != null) {
            val (a, b) = v4Parts[0] to v4Parts[1]
            val blocked = a == 0 ||
                a == 10 ||
                a == 127 ||
                (a == 100 && b in 64..127) ||
                (a == 169 && b == 254) ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) ||
                (a >= 224)
            return blocked
        }
        val lower = host.lowercase()
        if (lower.contains(":")) {
            return lower == "1" ||
                lower.startsWith("") ||
                lower.startsWith("") ||
                lower.startsWith("") ||
                lower.startsWith("") ||
                lower.startsWith("") ||
                lower.startsWith("")
        }
        // 普通字母域名：放行
        return false
    }

    private fun isBlockedAddress(addr: InetAddress): Boolean {
        // The JDK flags cover wildcard, loopback, link-local, site-local and multicast addresses.
        // The byte checks below add ranges those flags leave out.
        if (addr.isAnyLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress ||
            addr.isSiteLocalAddress || addr.isMulticastAddress
        ) return true
        val bytes = addr.address
        // Masking with 0xff turns the signed byte into 0..255 before comparing.
        val a = bytes[0].toInt() and 0xff
        // Four bytes means IPv4, and anything else is IPv6. Masking the first IPv6 byte with 0xfe
        // maps both 0xfc and 0xfd to 0xfc, so an address starting fd12 is blocked.
        if (bytes.size == 4) {
            val b = bytes[1].toInt() and 0xff
            return a == 0 || (a == 100 && b in 64..127) || a >= 224
        }
        // IPv6 唯一本地地址 fc00::/7
        return (a and 0xfe) == 0xfc
    }

    private fun parseIpv4(host: String): List<Int>? {
        val parts = host.split(*charArrayOf())
        if (parts.size != 4) return null
        return parts.map {
            // A part that is not a number, or lies outside 0..255, makes the whole host non-IPv4
            // through the non-local return out of map.
            it.toIntOrNull()?.takeIf { n -> n in 0..255 } ?: return null
        }
    }

    private fun htmlToText(html: String): String {
        // Script and style blocks are removed first. They are matched case-insensitively across
        // lines and non-greedily, so each block stops at its own closing tag. At the end every
        // line is trimmed and then the whole result is trimmed.
        return html
            .replace("(?is)<script.*?</script>".toRegex(), " ")
            .replace("(?is)<style.*?</style>".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), "\n")
            .replace("".toRegex(), "\n")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), "&")
            .replace("".toRegex(), "<")
            .replace("".toRegex(), ">")
            .replace("&quot;".toRegex(), "\"")
            .split("\n")
            .joinToString("\n") { it.trim() }
            .replace("".toRegex(), "\n\n")
            .trim()
    }

    companion object {
        /**
         * Used when max_chars is absent.
         */
        private const val DEFAULT_MAX_CHARS = 8_000
        private const val MAX_REDIRECTS = 5
        private const val TIMEOUT_MILLIS = 30_000L
    }
}
