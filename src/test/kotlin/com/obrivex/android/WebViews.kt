package com.obrivex.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/** The WebViews in [view]'s tree. */
fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}
