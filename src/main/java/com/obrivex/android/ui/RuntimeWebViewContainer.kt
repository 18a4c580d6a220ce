/*
 * Frames the WebView to fill its parent and also hosts fullscreen custom views. While
 * onPlayerSystemBack is set, it consumes every Back key event and runs the handler once, on an
 * uncanceled key-up.
 */
package com.obrivex.android.ui

import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

internal class RuntimeWebViewContainer(context: Context, val webView: WebView) : FrameLayout(context) {
    var onPlayerSystemBack: (() -> Unit)? = null
    var gameAds: RuntimeGameAdBridge? = null
    var gameCommerce: RuntimeGameCommerceBridge? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val back = onPlayerSystemBack
        if (event.keyCode == KeyEvent.KEYCODE_BACK && back != null) {
            // Key-down and canceled events are swallowed without calling the handler.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) back()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
