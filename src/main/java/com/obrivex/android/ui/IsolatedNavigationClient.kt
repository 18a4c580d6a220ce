/*
 * A WebView client that keeps a page on one approved origin and reports the page's load state
 * through a callback. Navigation and request hooks cancel or block anything off-origin.
 * onPageStarted resets the outcome flags and reports Loading. onPageFinished runs a capability
 * check, then awaitVisibleContent, which in web-app mode polls a script marker until content is
 * drawn. Errors, off-origin redirects, renderer loss and Safe Browsing hits go through
 * reportFailure. The shared flags allow at most one terminal outcome per navigation, and dispose
 * silences everything afterward.
 */
package com.obrivex.android.ui

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.SafeBrowsingResponseCompat
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature

/**
 * Every origin check receives both activeOrigin and derivedDevelopmentOrigin; webAppMode selects
 * visual polling and is also passed to the embedded-resource check.
 */
internal open class IsolatedNavigationClient(
    documentOrigin: Uri,
    private val onLoadStateChanged: (WebViewLoadState) -> Unit,
    private val derivedDevelopmentOrigin: Uri? = null,
    private val webAppMode: Boolean,
) : WebViewClientCompat() {
    /** The form the asset-loader clients build on: [allowScriptOutput] is the web-app mode. */
    constructor(initialUri: Uri, onLoadState: (WebViewLoadState) -> Unit, allowScriptOutput: Boolean) :
        this(initialUri, onLoadState, null, allowScriptOutput)

    /**
     * Fixed at construction, so no navigation can change the allowed origin.
     */
    private val activeOrigin = documentOrigin

    /**
     * Volatile because shouldInterceptRequest runs on a WebView background thread, not the UI
     * thread.
     */
    @Volatile
    private var disposed = false
    /**
     * Bumped on each accepted page start and on dispose; a poll loop stops once the value it
     * captured no longer matches.
     */
    private var navigationGeneration = 0
    /**
     * Once set, later failures and any success are ignored until the next accepted onPageStarted
     * clears it.
     */
    private var terminalFailure = false
    private var reportedSuccess = false
    /**
     * Stops a second poll loop from starting for the same navigation; an expired marker clears it
     * again.
     */
    private var awaitingVisual = false

    /**
     * The generation bump invalidates pending polls and visual-state callbacks.
     */
    fun dispose() {
        disposed = true
        navigationGeneration += 1
    }

    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?,
    ) {
        (view.parent as? RuntimeWebViewContainer)?.gameAds?.navigation()
        // Skipping about:blank keeps the blank page loaded by enforceDocumentOrigin from resetting
        // the failure and reporting Loading over it.
        if (url == "about:blank" || !enforceDocumentOrigin(view, url)) return
        terminalFailure = false
        reportedSuccess = false
        navigationGeneration += 1
        awaitingVisual = false
        onLoadStateChanged(WebViewLoadState.Loading)
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        if (disposed) return true
        // Subframe navigations are left to the WebView; shouldInterceptRequest still filters their
        // requests.
        if (!request.isForMainFrame) return false
        val target = request.url
        if (target.toString() == "about:blank") return false
        if (sameAllowedOriginAs(target, activeOrigin, derivedDevelopmentOrigin)) return false
        // Only user-initiated links that pass the external-URL check leave the app; any other
        // off-origin link is just cancelled.
        if (request.hasGesture() && isAllowedComplianceExternalUrl(target.toString())) {
            openExternalUrl(target.toString())
        }
        // An off-origin redirect counts as a failure, while a cancelled click does not.
        if (request.isRedirect) {
            reportFailure("作品跳转离开了已核验的运行地址")
        }
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        if (disposed) return blockedResponse()
        // This re-checks main-frame requests that never pass through shouldOverrideUrlLoading,
        // such as loadUrl calls.
        if (
            request.isForMainFrame &&
            !sameAllowedOriginAs(request.url, activeOrigin, derivedDevelopmentOrigin)
        ) {
            return blockedResponse()
        }
        // Every request, subresources included, must pass this check.
        if (!isAllowedEmbeddedResourceFor(request.url, activeOrigin, derivedDevelopmentOrigin, webAppMode)) {
            return blockedResponse()
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageFinished(
        view: WebView,
        url: String,
    ) {
        if (url == "about:blank" || !enforceDocumentOrigin(view, url)) return
        super.onPageFinished(view, url)
        installRuntimeCompatibility(view)
        // A null result means the check passed; a string is the failure message.
        verifyRuntimeCapabilities(view, url) { failure ->
            if (failure == null) {
                awaitVisibleContent(view, url)
            } else {
                reportFailure(failure)
            }
        }
    }

    override fun onPageCommitVisible(
        view: WebView,
        url: String,
    ) {
        if (url == "about:blank" || !enforceDocumentOrigin(view, url)) return
        super.onPageCommitVisible(view, url)
        installRuntimeCompatibility(view)
        // The tracking script is injected here at first paint and again in awaitVisibleContent.
        view.evaluateJavascript(gameLoadTrackingScript, null)
    }

    private fun awaitVisibleContent(
        view: WebView,
        url: String,
    ) {
        // No poll loop starts once the navigation has an outcome or a loop is already running.
        if (disposed || terminalFailure || reportedSuccess || awaitingVisual) return
        // Outside web-app mode, success follows right after the capability check.
        if (!webAppMode) {
            reportSuccess()
            return
        }
        awaitingVisual = true
        val generation = navigationGeneration
        view.evaluateJavascript(gameLoadTrackingScript, null)

        // Polling ends on dispose, on a new navigation, on any outcome, on a URL change, on
        // detach, or when JavaScript is turned off, which enforceDocumentOrigin does.
        fun isStillCurrent(): Boolean =
            !disposed &&
                generation == navigationGeneration &&
                !terminalFailure &&
                !reportedSuccess &&
                view.url == url &&
                view.isAttachedToWindow &&
                view.settings.javaScriptEnabled

        // 轮询页面的可见内容标记，直到出现可见内容或标记过期
        fun poll() {
            if (!isStillCurrent()) return
            view.evaluateJavascript(
                "window.__wovoonLoadVisualExpired ? 'expired' : Boolean(window.__wovoonLoadVisual && window.__wovoonLoadVisual())",
            ) visualResult@{ result ->
                if (!isStillCurrent()) return@visualResult
                // The script result arrives JSON-encoded, so the string is quoted and booleans are
                // bare. "expired" ends polling with no outcome, "true" waits for the next drawn
                // frame, and anything else retries after 250 ms.
                when (result) {
                    "\"expired\"" -> awaitingVisual = false
                    "true" -> view.postVisualStateCallback(
                        generation.toLong(),
                        object : WebView.VisualStateCallback() {
                            override fun onComplete(requestId: Long) {
                                // The request id is the generation, but currency is rechecked here
                                // because the frame can land after a new navigation.
                                if (isStillCurrent()) reportSuccess()
                            }
                        },
                    )
                    else -> view.postDelayed(::poll, 250)
                }
            }
        }

        poll()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat,
    ) {
        // Failed subresources do not fail the page.
        if (request.isForMainFrame) {
            val code =
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) {
                    error.errorCode
                } else {
                    // With no code available, the generic message below is used.
                    null
                }
            reportFailure(
                when (code) {
                    WebViewClient.ERROR_TIMEOUT ->
                        "作品连接超时，请检查网络后重新开始"
                    WebViewClient.ERROR_HOST_LOOKUP,
                    WebViewClient.ERROR_CONNECT,
                    WebViewClient.ERROR_IO ->
                        "作品网络连接已中断，请检查网络后重新开始"
                    WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ->
                        "作品无法建立安全连接，请稍后重试"
                    WebViewClient.ERROR_BAD_URL,
                    WebViewClient.ERROR_UNSUPPORTED_SCHEME ->
                        "作品地址暂时不可用，请稍后重试"
                    else -> "作品加载失败，请检查网络后重新开始"
                },
            )
        }
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (request.isForMainFrame) {
            // A 404, for example, reports "服务器返回 HTTP 404".
            reportFailure("服务器返回 HTTP ${errorResponse.statusCode}")
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        reportFailure(
            if (detail.didCrash()) {
                "作品渲染进程异常退出"
            } else {
                "作品渲染进程已停止"
            },
        )
        // Returning true tells WebView the app handled the loss of its renderer.
        return true
    }

    override fun onSafeBrowsingHit(
        view: WebView,
        request: WebResourceRequest,
        threatType: Int,
        callback: SafeBrowsingResponseCompat,
    ) {
        reportFailure("作品已被浏览器安全策略拦截")
        // Where supported, the hit goes back to safety with a report; otherwise the compat
        // library's default handling applies.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY)) {
            callback.backToSafety(true)
        } else {
            super.onSafeBrowsingHit(view, request, threatType, callback)
        }
    }

    /**
     * Returns true only for an allowed origin on a live client. Otherwise it stops the load,
     * disables JavaScript, shows a blank page and reports failure.
     */
    private fun enforceDocumentOrigin(
        view: WebView,
        url: String,
    ): Boolean {
        if (disposed) return false
        val target = Uri.parse(url)
        if (sameAllowedOriginAs(target, activeOrigin, derivedDevelopmentOrigin)) return true
        view.stopLoading()
        view.settings.javaScriptEnabled = false
        view.loadUrl("about:blank")
        reportFailure("作品跳转离开了已核验的运行地址")
        return false
    }

    /**
     * Reports success at most once per navigation and never after a failure.
     */
    fun reportSuccess() {
        if (disposed || terminalFailure || reportedSuccess) return
        reportedSuccess = true
        onLoadStateChanged(WebViewLoadState.Succeeded)
    }

    private fun reportFailure(reason: String) {
        if (disposed || terminalFailure) return
        terminalFailure = true
        // Clearing success lets a later failure, such as a renderer crash after Succeeded, still
        // be reported.
        reportedSuccess = false
        onLoadStateChanged(WebViewLoadState.Failed(reason))
    }
}
