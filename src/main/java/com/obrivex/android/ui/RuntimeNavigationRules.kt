package com.obrivex.android.ui

import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream

// Origin and page rules that IsolatedNavigationClient (and the navigation clients built on it)
// apply to a work's WebView.

/** An empty 403 answer for a request the WebView must not fetch. */
internal fun blockedResponse(): WebResourceResponse =
    WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))

private fun Uri.sameOriginAs(other: Uri): Boolean =
    scheme.equals(other.scheme, ignoreCase = true) &&
        host.equals(other.host, ignoreCase = true) &&
        effectivePort() == other.effectivePort()

private fun Uri.effectivePort(): Int = when {
    port != -1 -> port
    scheme.equals("https", ignoreCase = true) -> 443
    scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}

/** True when [target] is on the active document origin or the derived development origin. */
internal fun sameAllowedOriginAs(target: Uri, activeOrigin: Uri, derivedDevelopmentOrigin: Uri?): Boolean =
    target.sameOriginAs(activeOrigin) || (derivedDevelopmentOrigin != null && target.sameOriginAs(derivedDevelopmentOrigin))

/**
 * A subresource may come from the document's own origins, from inline data and blob urls, and, in
 * web-app mode, from public https hosts.
 */
internal fun isAllowedEmbeddedResourceFor(
    url: Uri,
    activeOrigin: Uri,
    derivedDevelopmentOrigin: Uri?,
    webAppMode: Boolean,
): Boolean =
    sameAllowedOriginAs(url, activeOrigin, derivedDevelopmentOrigin) ||
        url.scheme?.lowercase() in setOf("data", "blob") ||
        (webAppMode && isSafePublicWebResourceUrl(url.toString()))

/** Installs the mobile canvas fit into the page (it returns at once where it is already in). */
internal fun installRuntimeCompatibility(view: WebView) {
    view.evaluateJavascript(runtimeCanvasFitScript, null)
}

/**
 * Checks that the page has what the launch url's runtime capabilities ask for; [onResult] gets
 * null when it does, else the reason it can't run.
 */
internal fun verifyRuntimeCapabilities(view: WebView, url: String, onResult: (String?) -> Unit) {
    val required = runtimeCapabilitiesFromUrl(url) - ""
    if (required.isEmpty()) {
        onResult(null)
        return
    }
    val checks = required.joinToString(",") { capability ->
        when (capability) {
            "wasm-threads" -> "'wasm-threads':(typeof SharedArrayBuffer!=='undefined'&&self.crossOriginIsolated===true)"
            else -> "'gamepad':(typeof navigator.getGamepads==='function')"
        }
    }
    view.evaluateJavascript("(()=>{const c={$checks};return Object.keys(c).filter(k=>!c[k]).join(',')})()") { result ->
        val missing = result?.trim('"').orEmpty()
        onResult(if (missing.isBlank() || result == "null") null else "当前设备不支持作品所需的运行能力：$missing")
    }
}
