package com.obrivex.android.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader

// Only a GET of the entry URL (ignoring the fragment) is served from the asset loader;
// other requests to the inline asset host are blocked.
internal class EntryNavigationClient(
    private val entryUrl: String,
    private val loader: WebViewAssetLoader,
    initialUri: Uri,
    onLoadState: (WebViewLoadState) -> Unit,
) : IsolatedNavigationClient(
    initialUri = initialUri,
    onLoadState = onLoadState,
    allowScriptOutput = false,
) {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Only the fragment is dropped. The query and case must match entryUrl exactly. Non-GET
        // requests fall through to the host check.
        if (request.method == "GET" && request.url.toString().substringBefore('#') == entryUrl) {
            // If the loader has nothing for the entry URL, it is blocked rather than fetched.
            return loader.shouldInterceptRequest(request.url) ?: blockedResponse()
        }
        if (request.url.host.equals("inline.appassets.androidplatform.net", ignoreCase = true)) {
            return blockedResponse()
        }
        return super.shouldInterceptRequest(view, request)
    }
}
