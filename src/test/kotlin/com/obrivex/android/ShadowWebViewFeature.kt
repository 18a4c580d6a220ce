package com.obrivex.android

import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The WebView this host lacks: Robolectric has no WebView APK, yet androidx.webkit's feature check
 * answers yes and the compat call then throws. Registered for every test in robolectric.properties,
 * the check answers as a WebView without the feature does, so the app takes its own no-feature branch.
 */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(@Suppress("UNUSED_PARAMETER") feature: String): Boolean = false
    }
}
