/*
 * Sends requests to a gateway whose base URL comes from `PlatformConfig`, over one shared Ktor
 * client that also carries WebSocket sessions. Each request method resolves its path through
 * `httpUrl` and merges in the caller's headers. It returns a `GwResponse` holding the status, the
 * leniently parsed JSON body and any Set-Cookie values. On a restricted internal QA build,
 * `requireInternalQaPathAllowed` rejects billing, asset and app-creation paths, while `putBytes`
 * and `putMediaFile` refuse every call. `close` shuts the shared client, so it belongs after the
 * last call.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import com.obrivex.android.persistence.FS
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path.Companion.toPath
import okio.buffer

class GatewayClient(private val config: PlatformConfig) {
  private val client: HttpClient = platformHttpClient {
    // Non-2xx statuses do not throw, so callers must inspect the status code in `GwResponse`
    // themselves.
    expectSuccess = false
    defaultRequest {
      // `defaultRequest` adds this header to every request built by this client, before any
      // per-call headers.
      header("X-Wovoon-Work-Content", "html")
    }
    install(HttpTimeout) {
      // These limits apply to every call except `putMediaFile`, which raises the request timeout
      // for its upload only.
      requestTimeoutMillis = 60_000L
      connectTimeoutMillis = 20_000L
      socketTimeoutMillis = 60_000L
    }
    install(WebSockets) {
      pingInterval = 20_000L
      // `collectWebSocketText` applies the same 32 * 1024 limit again, this time to the decoded
      // text length.
      maxFrameSize = 32 * 1024L
    }
  }

  /**
   * A blank body and text that `parseLenient` cannot read both become `JsonValue.Null`, so callers
   * cannot tell an empty reply from a malformed one.
   */
  private fun parse(text: String): JsonValue = if (text.isBlank()) JsonValue.Null else JsonValue.parseLenient(text) ?: JsonValue.Null

  suspend fun get(path: String, headers: Map<String, String> = emptyMap()): GwResponse = withContext(Dispatchers.Default) {
    requireInternalQaPathAllowed("GET", path)
    // Only `get` catches transport failures, and it logs them before rethrowing the same throwable
    // unchanged.
    val response = try {
      client.get(httpUrl(path)) {
        header("X-Request-Id", requestId())
        header("X-Tenant-Id", DEFAULT_TENANT_ID)
        // Caller headers are appended after the defaults, so reusing a default name adds a second
        // value instead of replacing it.
        for ((name, value) in headers) header(name, value)
      }
    } catch (error: Throwable) {
      logTransportFailure("GET", path, error)
      throw error
    }
    // `getAll` yields null when no Set-Cookie header is present, and `orEmpty` turns that into an
    // empty list.
    GwResponse(response.status.value, parse(response.bodyAsText()), response.headers.getAll(HttpHeaders.SetCookie).orEmpty())
  }

  suspend fun post(path: String, body: JsonValue, headers: Map<String, String> = emptyMap()): GwResponse = withContext(Dispatchers.Default) {
    requireInternalQaPathAllowed("POST", path)
    val response = client.post(httpUrl(path)) {
      if (isWorkMetricPath(path)) header("X-Wovoon-Visitor", config.bindingDeviceId)
      contentType(ContentType.Application.Json)
      header("X-Request-Id", requestId())
      header("X-Tenant-Id", DEFAULT_TENANT_ID)
      for ((name, value) in headers) header(name, value)
      setBody(body.serialized(false))
    }
    GwResponse(response.status.value, parse(response.bodyAsText()), response.headers.getAll(HttpHeaders.SetCookie).orEmpty())
  }

  suspend fun postForm(path: String, fields: Map<String, String>, headers: Map<String, String>, images: List<FeedbackImage> = emptyList()): GwResponse = withContext(Dispatchers.Default) {
    requireInternalQaPathAllowed("POST", path)
    val response = client.post(httpUrl(path)) {
      header("X-Request-Id", requestId())
      header("X-Tenant-Id", DEFAULT_TENANT_ID)
      for ((name, value) in headers) header(name, value)
      setBody(
        MultiPartFormDataContent(
          formData {
            // All text fields are written first, then every image under the shared key "images".
            fields.forEach { (key, value) -> append(key, value) }
            images.forEachIndexed { index, image ->
              val number = index + 1
              // Any MIME type other than exactly "image/png" gets a "jpg" name, so "image/webp"
              // becomes, for example, feedback-2.jpg.
              val extension = if (image.mime == "image/png") "png" else "jpg"
              append(
                key = "images",
                value = image.bytes,
                headers = Headers.build {
                  append(HttpHeaders.ContentType, image.mime)
                  append(HttpHeaders.ContentDisposition, "filename=\"feedback-$number.$extension\"")
                },
              )
            }
          },
        ),
      )
    }
    GwResponse(response.status.value, parse(response.bodyAsText()), response.headers.getAll(HttpHeaders.SetCookie).orEmpty())
  }

  suspend fun put(path: String, body: JsonValue, headers: Map<String, String> = emptyMap()): GwResponse = withContext(Dispatchers.Default) {
    requireInternalQaPathAllowed("PUT", path)
    val response = client.put(httpUrl(path)) {
      if (isWorkMetricPath(path)) header("X-Wovoon-Visitor", config.bindingDeviceId)
      contentType(ContentType.Application.Json)
      header("X-Request-Id", requestId())
      header("X-Tenant-Id", DEFAULT_TENANT_ID)
      for ((name, value) in headers) header(name, value)
      setBody(body.serialized(false))
    }
    GwResponse(response.status.value, parse(response.bodyAsText()), response.headers.getAll(HttpHeaders.SetCookie).orEmpty())
  }

  /**
   * The check runs on the path as passed, so an absolute URL never matches. "/api/comments"
   * matches only exactly, so "/api/comments/5" gets no visitor header.
   */
  private fun isWorkMetricPath(path: String): Boolean = path.startsWith("/api/apps/") ||
    path.startsWith("/api/social/") ||
    path.startsWith("/api/v1/works/") ||
    path.startsWith("/api/community/") ||
    path == "/api/comments"

  suspend fun putBytes(path: String, bytes: ByteArray, contentTypeValue: String, headers: Map<String, String> = emptyMap()): GwResponse = withContext(Dispatchers.Default) {
    // In a restricted build this throws `IllegalStateException` before any request is made.
    check(!isRestrictedInternalQaBuild()) { "内部 QA 包已关闭文件上传与发布功能" }
    val response = client.put(httpUrl(path)) {
      contentType(ContentType.parse(contentTypeValue))
      header("X-Request-Id", requestId())
      header("X-Tenant-Id", DEFAULT_TENANT_ID)
      for ((name, value) in headers) {
        // Any Content-Type the caller passes is skipped, so only the value from `contentTypeValue`
        // is sent.
        if (!name.equals(HttpHeaders.ContentType, ignoreCase = true)) header(name, value)
      }
      setBody(bytes)
    }
    GwResponse(response.status.value, parse(response.bodyAsText()), response.headers.getAll(HttpHeaders.SetCookie).orEmpty())
  }

  suspend fun putMediaFile(
    path: String,
    file: CommunityMediaFile,
    headers: Map<String, String>,
    onProgress: (Long) -> Unit,
  ): GwResponse = withContext(Dispatchers.Default) {
    // Only the caller's headers are attached here; no request id or tenant header is added.
    check(!isRestrictedInternalQaBuild()) { "内部 QA 包已关闭文件上传与发布功能" }
    val response = client.put(httpUrl(path)) {
      timeout {
        // The whole upload may take 15 minutes, but a gap longer than 60 seconds between packets
        // still fails.
        requestTimeoutMillis = 15 * 60_000L
        socketTimeoutMillis = 60_000L
      }
      for ((name, value) in headers) {
        // Content type and length come from the body object below, so caller copies of either
        // header are dropped to avoid conflicting values.
        if (!name.equals(HttpHeaders.ContentType, ignoreCase = true) && !name.equals(HttpHeaders.ContentLength, ignoreCase = true)) {
          header(name, value)
        }
      }
      setBody(object : OutgoingContent.WriteChannelContent() {
        override val contentType: ContentType = ContentType.parse(file.mime)
        // The length is declared from `file.size` up front, while the bytes are only read once
        // Ktor calls `writeTo`.
        override val contentLength: Long = file.size

        override suspend fun writeTo(channel: ByteWriteChannel) {
          // File reads are blocking, so they run on the IO dispatcher.
          withContext(Dispatchers.IO) {
            val source = FS.source(file.path.toPath()).buffer()
            try {
              val buffer = ByteArray(64 * 1024)
              var written = 0L
              var reportedPercent = -1L
              while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                channel.writeFully(buffer, 0, read)
                written += read
                // Progress fires only when the whole percentage changes. For example, with size
                // 200,000 and 65,536-byte chunks, it reports at 32%, 65%, 98% and 100%, passing
                // bytes written rather than the percent.
                val percent = written * 100 / file.size
                if (percent != reportedPercent) {
                  onProgress(written)
                  reportedPercent = percent
                }
              }
              // Running after the loop, this check catches a file whose length no longer matches
              // the size declared in `contentLength`.
              check(written == file.size) { "文件已改变，请重新选择" }
            } finally {
              // The source is closed in `finally`, even when a channel write fails or the
              // coroutine is cancelled.
              source.close()
            }
          }
        }
      })
    }
    GwResponse(response.status.value, parse(response.bodyAsText()), response.headers.getAll(HttpHeaders.SetCookie).orEmpty())
  }

  suspend fun delete(path: String, headers: Map<String, String> = emptyMap()): GwResponse = withContext(Dispatchers.Default) {
    requireInternalQaPathAllowed("DELETE", path)
    val response = client.delete(httpUrl(path)) {
      header("X-Request-Id", requestId())
      header("X-Tenant-Id", DEFAULT_TENANT_ID)
      for ((name, value) in headers) header(name, value)
    }
    GwResponse(response.status.value, parse(response.bodyAsText()), response.headers.getAll(HttpHeaders.SetCookie).orEmpty())
  }

  suspend fun collectWebSocketText(urlString: String, origin: String, onText: suspend (String) -> Unit) {
    client.webSocket({
      url(urlString)
      header(HttpHeaders.Origin, origin)
    }) {
      // The loop suspends the caller until the server or the network closes the session, and
      // non-text frames are ignored.
      for (frame in incoming) {
        if (frame !is Frame.Text) continue
        val payload = frame.readText()
        // The length counts characters, not bytes, and longer payloads are dropped silently.
        if (payload.length > 32 * 1024) continue
        onText(payload)
      }
    }
  }

  /**
   * Anything starting with "http", including "https" URLs, is used as is. Otherwise the path is
   * appended to `config.gw` with no separator added, so "/api/x" becomes gw + "/api/x".
   */
  private fun httpUrl(path: String): String = if (path.startsWith("http")) path else "${config.gw}$path"

  private fun logTransportFailure(method: String, path: String, error: Throwable) {
    // The query string is dropped from the logged target; only a short chain of causes is kept.
    val target = path.substringBefore('?').take(160)
    // At most four throwables from the cause chain are kept. Each message has its line breaks
    // collapsed to spaces and is cut to 180 characters.
    val causes = generateSequence(error) { it.cause }.take(4).joinToString(" <- ") { current ->
      val type = current::class.simpleName ?: "Throwable"
      val message = current.message?.replace(Regex("[\\r\\n]+"), " ")?.take(180).orEmpty()
      if (message.isBlank()) type else "$type: $message"
    }
    println("WOVAN_GATEWAY_TRANSPORT_FAILURE method=$method target=$target causes=$causes")
  }

  private fun requireInternalQaPathAllowed(method: String, path: String) {
    if (!isRestrictedInternalQaBuild()) return
    // A URL that fails to parse yields "", which matches no blocked prefix. The encoded path
    // excludes the query string, and absolute URLs are judged by their path as well.
    val encodedPath = runCatching { Url(httpUrl(path)).encodedPath }.getOrDefault("")
    val blocked = encodedPath.startsWith("/api/billing/") ||
      encodedPath.startsWith("/api/assets/") ||
      (method == "POST" && encodedPath == "/api/apps")
    check(!blocked) { "内部 QA 包已关闭上传、发布和支付功能" }
  }

  /**
   * A null or empty credential yields an empty map, so merging it into the headers adds nothing.
   */
  fun auth(credential: String?): Map<String, String> = if (credential.isNullOrEmpty()) emptyMap() else mapOf("Authorization" to "Bearer $credential")

  /**
   * The id is "mobile-" followed by 32 random lowercase hex digits drawn from the default
   * `Random`.
   */
  private fun requestId(): String = "mobile-${(1..32).joinToString("") { Random.nextInt(16).toString(16) }}"

  internal fun close() {
    // Every method here depends on this client, so nothing should be called on this instance after
    // `close`.
    client.close()
  }

  private companion object {
    const val DEFAULT_TENANT_ID = "default"
  }
}
