package com.obrivex.android.platform

import android.webkit.WebView

object GameAdPresentation {
    /**
     * One owner for the whole process.
     */
    private var owner: WebView? = null

    val active: Boolean get() = owner != null

    fun owns(web: WebView): Boolean = owner === web

    /** Takes ownership for the given WebView and pauses it. */
    fun begin(web: WebView) {
        // Another WebView cannot take over; beginning again with the same one is allowed.
        check(owner == null || owner === web)
        owner = web
        web.onPause()
    }

    /** Releases ownership and resumes the WebView only if it is the current owner. */
    fun end(web: WebView) {
        if (owner !== web) return
        owner = null
        web.onResume()
    }
}
