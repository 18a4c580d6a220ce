/*
 * A closed set of WebView load states, where only a failure carries a reason.
 */
package com.obrivex.android.ui

sealed interface WebViewLoadState {
    data object Idle : WebViewLoadState
    data object Loading : WebViewLoadState
    data object Succeeded : WebViewLoadState
    data class Failed(val reason: String) : WebViewLoadState
}
