/*
 * Shows the intent's data URL in a WebView once startup privacy consent has been given, and builds
 * a fresh WebView for each intent that arrives. onCreate and onNewIntent either call open directly
 * or pass it to StartupPrivacyConsent.show as the callback. open finishes the activity when
 * validPreviewLaunch fails, disposes the previous chrome client and WebView, and keeps main-frame
 * navigation on the launch URL's runtime origin. onDestroy releases the same pair.
 */
package com.obrivex.android.ui

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import com.obrivex.android.StartupPrivacyConsent

class DesktopPreviewActivity : ComponentActivity() {
    private var web: WebView? = null
    private var chrome: RuntimeWebChromeClient? = null
    private var active = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (StartupPrivacyConsent.isAccepted(this)) open()
        else StartupPrivacyConsent.show(this, ::open)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that open reads the new data URL rather than the one from
        // the first launch.
        setIntent(intent)
        if (StartupPrivacyConsent.isAccepted(this)) open()
        else StartupPrivacyConsent.show(this, ::open)
    }

    override fun onStart() { super.onStart(); active = true }
    override fun onStop() { active = false; super.onStop() }

    private fun open() {
        // Without a data URL, nothing is loaded and any current view stays in place.
        val url = intent.dataString ?: return
        if (!validPreviewLaunch(url)) { finish(); return }
        // The previous client and view are released before being replaced, so repeated intents do
        // not leave old WebViews alive.
        chrome?.dispose(); web?.destroy()
        val view = WebView(this)
        val container = RuntimeWebViewContainer(this, view)
        web = view
        configureWeb(view, true, true)
        val debugWebView = false // production preview is never remotely debuggable
        WebView.setWebContentsDebuggingEnabled(debugWebView)
        // Answers every callback from the client with a null value.
        chrome = RuntimeWebChromeClient(view) { reply, _ -> reply.onReceiveValue(null) }
        view.webChromeClient = chrome
        view.webViewClient = object : WebViewClient() {
            // Returning true cancels the load, so main-frame navigations that isSameRuntimeOrigin
            // rejects against the launch URL are blocked. Subframe loads are never intercepted
            // here.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.isForMainFrame && !isSameRuntimeOrigin(request.url.toString(), url)
            override fun onReceivedError(v: WebView, r: WebResourceRequest, error: WebResourceError) {
                // Subresource failures are ignored. Only a failed main page is replaced by a
                // static error page that has no base URL.
                if (!r.isForMainFrame) return
                v.loadDataWithBaseURL(null, """<!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
                    <style>body{padding:24px;font:16px sans-serif;line-height:1.6}</style>
                    <h2>无法连接远程测试服务</h2><p>请检查网络及测试服务状态，然后回到顷悟调试页，点击“实时预览”重试。</p>""", "text/html", "UTF-8", null)
            }
        }
        setContentView(container)
        view.loadUrl(url)
    }

    override fun onDestroy() { chrome?.dispose(); web?.destroy(); super.onDestroy() }
}
