package com.obrivex.android.ui

import android.os.Handler
import android.os.Looper
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.obrivex.android.platform.AndroidGatewayDns
import com.obrivex.android.platform.GameDnsTunnel
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Routes WebView traffic through a local DNS tunnel with a single proxy
 * override. Callers arriving while the override is being installed are queued
 * and told the result together; once ready, the tunnel stays in place.
 */
object GameWebViewDns {
  private val main = Handler(Looper.getMainLooper())
  private val executor = Executor(main::post)
  private var tunnel: GameDnsTunnel? = null
  private var ready = false
  private var starting = false
  private val waiting = mutableListOf<(Boolean) -> Unit>()

  @Throws(IOException::class)
  fun prepare(done: (Boolean) -> Unit) {
    // The override listener is delivered on the main thread; the whole
    // start/completion path stays there as well.
    check(Looper.myLooper() == Looper.getMainLooper())
    if (ready) { done(true); return }
    if (
      !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) ||
      !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS)
    ) {
      done(false)
      return
    }
    // Callers that arrive while a start is in progress are queued and get the same result as the
    // first caller.
    waiting += done
    if (starting) return
    starting = true
    try {
      val started = GameDnsTunnel(AndroidGatewayDns.instance).also { tunnel = it }
      // With reverse bypass enabled, only the listed hosts go through the local proxy and all
      // other traffic connects directly.
      val config = ProxyConfig.Builder()
        .addProxyRule("http://127.0.0.1:${started.port}")
        .addBypassRule("www.gamehub.example")
        .addBypassRule("gamehub.example")
        .addBypassRule("*.app.gamehub.example")
        .setReverseBypassEnabled(true)
        .build()
      // The listener runs on the main looper through the executor, so finish stays on the main
      // thread.
      ProxyController.getInstance().setProxyOverride(config, executor) {
        finish(true)
      }
    } catch (_: Exception) {
      // A failed start leaves nothing half-open. ready stays false, so a later prepare tries
      // again.
      tunnel?.close()
      tunnel = null
      finish(false)
    }
  }

  private fun finish(success: Boolean) {
    ready = success
    starting = false
    // The callbacks are copied and the queue cleared before they are invoked, so a callback that
    // calls prepare again cannot change the list being iterated.
    val callbacks = waiting.toList()
    waiting.clear()
    callbacks.forEach { it(success) }
  }
}
