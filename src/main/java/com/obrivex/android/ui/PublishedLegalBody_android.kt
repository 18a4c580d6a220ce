/*
 * Shows published legal HTML in a locked-down Android WebView inside Compose. The markup is first
 * passed with the font scale through publishedLegalHtml. The view is keyed on that result, so any
 * change builds a fresh WebView that loads it once from its factory and is stopped and destroyed
 * on release. Link taps are blocked inside the view and handed to onLink, and onReady fires when a
 * page finishes.
 */
package com.obrivex.android.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun PublishedLegalBody(
    html: String,
    modifier: Modifier,
    onLink: (String) -> Unit,
    onReady: () -> Unit,
) {
    // The WebView is created once per document, so callbacks are read through updated state.
    val link by rememberUpdatedState(onLink)
    val ready by rememberUpdatedState(onReady)
    val density = LocalDensity.current
    // A new html or font scale gives a new string here, which the key below turns into a new
    // WebView.
    val sized = publishedLegalHtml(html, density.fontScale)
    // The factory runs only once per view, so without this key a changed document would never be
    // loaded.
    key(sized) {
        AndroidView(
            modifier = modifier,
            factory = { context ->
                WebView(context).apply {
                    // JavaScript, storage, file, content and network access all stay off.
                    settings.javaScriptEnabled = false
                    settings.domStorageEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.blockNetworkLoads = true
                    settings.setSupportMultipleWindows(false)
                    webViewClient = object : WebViewClient() {
                        @Deprecated("Legacy WebView callback")
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            // Platforms that route through this older overload only block the
                            // navigation; no link reaches onLink from here.
                            return true
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            // Only user-initiated main-frame navigation is handed out; every
                            // navigation is kept out of the WebView itself.
                            if (request.isForMainFrame && request.hasGesture()) {
                                link(request.url.toString())
                            }
                            return true
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            // Calls the latest onReady through the updated state, not the lambda
                            // captured when the view was created.
                            ready()
                        }
                    }
                    loadDataWithBaseURL(null, sized, "text/html", "UTF-8", null)
                }
            },
            onRelease = { webView ->
                webView.stopLoading()
                webView.destroy()
            },
        )
    }
}
