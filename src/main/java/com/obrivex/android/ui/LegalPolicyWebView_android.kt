/*
 * Provides a Compose wrapper that hosts a locked-down WebView, loads one policy URL, and reports
 * Loading, Succeeded or Failed through onState. The client keeps navigation within what
 * isAllowedPolicyNavigation permits relative to the starting URL. It tracks errors in a flag so
 * that onPageFinished only reports success when no main-frame, HTTP or SSL error arrived since the
 * page started. Releasing the view stops loading and destroys it.
 */
package com.obrivex.android.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun LegalPolicyWebView(
    url: String,
    modifier: Modifier,
    onState: (WebViewLoadState) -> Unit,
) {
    // The client is built once in factory, so reading through this state makes callbacks reach the
    // newest onState lambda after recomposition.
    val report by rememberUpdatedState(onState)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // JavaScript stays on, but storage, file and content access, popups, mixed HTTP
                // content and third-party cookies are all refused.
                settings.domStorageEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.setSupportMultipleWindows(false)
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                webViewClient = object : WebViewClient() {
                    // Reset on each page start and set by the error callbacks, so a load that ends
                    // in an error is never reported as a success.
                    private var failed = false

                    // Returning true cancels the navigation, so only targets the check accepts
                    // against the original url load here.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                        !isAllowedPolicyNavigation(request.url.toString(), url)

                    // Older WebView versions call this overload, so it applies the same rule.
                    @Deprecated("Legacy WebView callback")
                    override fun shouldOverrideUrlLoading(view: WebView, targetUrl: String): Boolean =
                        !isAllowedPolicyNavigation(targetUrl, url)

                    override fun onPageStarted(view: WebView, loadedUrl: String?, favicon: Bitmap?) {
                        failed = false
                        report(WebViewLoadState.Loading)
                    }

                    override fun onPageFinished(view: WebView, loadedUrl: String?) {
                        if (!failed) report(WebViewLoadState.Succeeded)
                    }

                    // Errors from subresources such as images are ignored; only a main-frame
                    // failure fails the page.
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame) {
                            failed = true
                            report(WebViewLoadState.Failed("加载失败"))
                        }
                    }

                    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                        // Only status codes of 400 and above count, so redirects do not mark the
                        // load failed.
                        if (request.isForMainFrame && response.statusCode >= 400) {
                            failed = true
                            report(WebViewLoadState.Failed("加载失败"))
                        }
                    }

                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                        // Cancelling rejects the certificate, so the page is not loaded over the
                        // bad connection.
                        handler.cancel()
                        failed = true
                        report(WebViewLoadState.Failed("安全连接失败"))
                    }
                }
                // There is no update block, so a later change to url does not reload this view.
                loadUrl(url)
            }
        },
        modifier = modifier,
        onRelease = { webView ->
            webView.stopLoading()
            webView.destroy()
        },
    )
}
