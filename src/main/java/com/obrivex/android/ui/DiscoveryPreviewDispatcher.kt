/*
 * Lazily starts one background HandlerThread and exposes its Handler for shared preview work.
 */
package com.obrivex.android.ui

import android.os.Handler
import android.os.HandlerThread

internal object DiscoveryPreviewDispatcher {
    val handler by lazy { Handler(HandlerThread("WovoonPreview").apply { start() }.looper) }
}
