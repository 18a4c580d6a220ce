package com.obrivex.android.ui

import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/** The host EntryNavigationClient keeps for inline documents, and the entry address an inline html loads under. */
internal const val INLINE_ASSET_HOST = "inline.appassets.androidplatform.net"
internal const val INLINE_ENTRY_URL = "https://$INLINE_ASSET_HOST/index.html"

/**
 * The WebView that hosts a work: the runtime settings, the runtime chrome client (progress, file
 * chooser, fullscreen, system back) and the isolated navigation client that keeps the page on its
 * origin and reports the load state; a finished load counts as ready. Without a url or html nothing loads.
 */
@Composable
fun NativeAppWebView(
    modifier: Modifier,
    url: String?,
    localWorkId: String? = null,
    workId: String? = null,
    workVersion: String? = null,
    onLoadStateChanged: (WebViewLoadState) -> Unit = {},
    onReady: (() -> Unit)? = null,
    onExit: (() -> Unit)? = null,
    onProgress: (Int) -> Unit = {},
    html: String? = null,
) {
    val context = LocalContext.current
    val loadState = rememberUpdatedState(onLoadStateChanged)
    val ready = rememberUpdatedState(onReady)
    val exit = rememberUpdatedState(onExit)
    val progress = rememberUpdatedState(onProgress)
    val container = remember(url, workId, workVersion, html) {
        val web = WebView(context)
        configureWeb(web, javaScript = true, persistentStorage = true)
        RuntimeWebViewContainer(context, web).also { box ->
            box.onPlayerSystemBack = { exit.value?.invoke() }
        }
    }
    val chrome = remember(container) {
        RuntimeWebChromeClient(container.webView) { reply, _ -> reply.onReceiveValue(null) }.apply {
            onPageProgressChanged = { progress.value(it) }
            onPlayerSystemBack = { exit.value?.invoke() }
        }
    }
    val navigation = remember(container, url) {
        url?.let {
            IsolatedNavigationClient(Uri.parse(it), { state ->
                loadState.value(state)
                if (state == WebViewLoadState.Succeeded) ready.value?.invoke()
            }, webAppMode = true)
        }
    }
    // Without a url, the html is the inline asset host's entry document: EntryNavigationClient serves it
    // from the asset loader and blocks the rest of that host.
    val inline = remember(container, url, html) {
        html?.takeIf { url == null }?.let { content ->
            val loader = WebViewAssetLoader.Builder().setDomain(INLINE_ASSET_HOST)
                .addPathHandler("/") { WebResourceResponse("text/html", "utf-8", content.byteInputStream()) }.build()
            EntryNavigationClient(INLINE_ENTRY_URL, loader, Uri.parse(INLINE_ENTRY_URL)) { loadState.value(it) }
        }
    }
    DisposableEffect(container, url, html) {
        container.webView.webChromeClient = chrome
        (navigation ?: inline)?.let { container.webView.webViewClient = it }
        if (url != null) container.webView.loadUrl(url)
        else if (inline != null) container.webView.loadUrl(INLINE_ENTRY_URL)
        else loadState.value(WebViewLoadState.Idle)
        onDispose {
            navigation?.dispose()
            inline?.dispose()
            chrome.dispose()
            container.webView.destroy()
        }
    }
    key(container) { AndroidView(factory = { container }, modifier = modifier) }
}
