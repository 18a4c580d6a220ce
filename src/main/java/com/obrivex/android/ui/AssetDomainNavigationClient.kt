/*
 * Sends each WebView resource request to the asset loader first. If the loader has no response and
 * the host matches the asset domain, the request gets a blocked response. Other hosts fall back to
 * the parent client's interception. Script output is enabled for this client.
 */
package com.obrivex.android.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader

// Serves requests the asset loader handles; anything else on the asset domain is blocked.
internal class AssetDomainNavigationClient(
    private val loader: WebViewAssetLoader,
    private val assetDomain: String,
    initialUri: Uri,
    onLoadState: (WebViewLoadState) -> Unit,
) : IsolatedNavigationClient(
    initialUri = initialUri,
    onLoadState = onLoadState,
    allowScriptOutput = true,
) {
    /**
     * The loader's response wins whenever it is non-null, so the host check only runs for requests
     * it cannot serve.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        loader.shouldInterceptRequest(request.url)
            ?: if (request.url.host.equals(assetDomain, ignoreCase = true)) {
                blockedResponse()
            } else {
                super.shouldInterceptRequest(view, request)
            }
}
