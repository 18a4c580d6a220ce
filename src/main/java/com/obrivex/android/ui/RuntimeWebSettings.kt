/*
 * Applies WebView settings and a cookie policy from two flags. Content access, zoom,
 * keep-screen-on and third-party cookies are enabled only when both javaScript and
 * persistentStorage are true. File access, mixed content, automatic window opening, form saving
 * and algorithmic darkening stay off. Cookies come from the WebView's profile when MULTI_PROFILE
 * is supported, falling back to the process-wide manager if that lookup throws.
 */
package com.obrivex.android.ui

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Suppressed because JavaScript may be enabled by the caller.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun configureWeb(
    web: WebView,
    javaScript: Boolean,
    persistentStorage: Boolean,
) {
    web.settings.apply {
        javaScriptEnabled = javaScript
        domStorageEnabled = persistentStorage
        databaseEnabled = persistentStorage
        allowFileAccess = false
        allowContentAccess = persistentStorage && javaScript
        useWideViewPort = false
        loadWithOverviewMode = false
        loadsImagesAutomatically = true
        blockNetworkImage = false
        blockNetworkLoads = false
        cacheMode = WebSettings.LOAD_DEFAULT
        defaultTextEncodingName = "UTF-8"
        textZoom = 100
        setSupportZoom(persistentStorage && javaScript)
        builtInZoomControls = persistentStorage && javaScript
        displayZoomControls = false
        mediaPlaybackRequiresUserGesture = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        javaScriptCanOpenWindowsAutomatically = false
        // Window requests are reported but not opened; RuntimeWebChromeClient's onCreateWindow
        // declines them.
        setSupportMultipleWindows(true)
        saveFormData = false
        setSafeBrowsingEnabled(true)
        allowUniversalAccessFromFileURLs = false
        allowFileAccessFromFileURLs = false
        web.keepScreenOn = persistentStorage && javaScript
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        web.importantForAutofill =
            android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(web.settings, false)
        }
    }
    val cookieManager = if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
        runCatching {
            WebViewCompat.getProfile(web).cookieManager
        }.getOrElse { CookieManager.getInstance() }
    } else {
        CookieManager.getInstance()
    }
    // First-party cookies are accepted in every configuration.
    cookieManager.setAcceptCookie(true)
    cookieManager.setAcceptThirdPartyCookies(web, persistentStorage && javaScript)
}
