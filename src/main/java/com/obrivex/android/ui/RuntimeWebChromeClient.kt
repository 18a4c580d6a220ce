/*
 * Connects a hosted WebView to the app. It reports load progress, hands file picking to a
 * caller-supplied function, turns down every new-window request and shows fullscreen custom views
 * inside the WebView's RuntimeWebViewContainer parent. Entering fullscreen saves the system bar
 * state and then hides the bars. It also takes an orientation request through the activity's
 * controller under a private owner token and registers back callbacks. onHideCustomView undoes
 * each of these steps. dispose marks the client dead, so later requests are refused and any
 * fullscreen view is torn down.
 */
package com.obrivex.android.ui

import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class RuntimeWebChromeClient(
    private val hostWebView: WebView,
    private val openFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Unit,
) : WebChromeClient() {
    /**
     * Receives progress clamped to 0..100; it is not called for about:blank or after dispose.
     */
    internal var onPageProgressChanged: (Int) -> Unit = {}

    /**
     * Read when fullscreen starts and on each back press. If set, back goes here instead of
     * closing the custom view.
     */
    internal var onPlayerSystemBack: (() -> Unit)? = null

    internal var runtimeOrientation: String = "portrait"
        set(value) {
            if (field == value) return
            field = value
            orientationController?.update(orientationOwner, value, false)
        }

    private var disposed = false
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    private var backCallback: OnBackPressedCallback? = null
    private var orientationController: RuntimeOrientationController? = null
    private var fullscreenWindow: Window? = null
    private var fullscreenBars: RuntimeSystemBarsState? = null
    private var fullscreenBackDispatcher: OnBackInvokedDispatcher? = null
    private var fullscreenBackCallback: OnBackInvokedCallback? = null
    /**
     * Identity token tying this client's orientation request to its later release.
     */
    private val orientationOwner = Any()

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        if (!disposed && view.url != "about:blank") {
            this.onPageProgressChanged(newProgress.coerceIn(0, 100))
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // The callback must still be answered; null completes the request with no files.
        if (disposed) {
            filePathCallback.onReceiveValue(null)
            return true
        }
        openFileChooser(filePathCallback, fileChooserParams)
        return true
    }

    /**
     * Returning false declines every popup or window request.
     */
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean = false

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one custom view at a time; a second request is dismissed at once.
        if (disposed || customView != null) {
            callback.onCustomViewHidden()
            return
        }
        val activity = findActivity(hostWebView.context)
        // The custom view is added to this container, so fullscreen needs the WebView to sit
        // directly inside a RuntimeWebViewContainer.
        val container = hostWebView.parent as? RuntimeWebViewContainer
        if (activity == null || container == null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        orientationController = activity.runtimeOrientationController().also {
            it.update(orientationOwner, runtimeOrientation, false)
        }
        val window = runtimeHostWindow(hostWebView, activity)
        fullscreenWindow = window
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        // Captures bar visibility before hiding so it can be restored later; missing insets count
        // as visible.
        val rootInsets = ViewCompat.getRootWindowInsets(window.decorView)
        fullscreenBars = RuntimeSystemBarsState(
            statusVisible = rootInsets?.isVisible(WindowInsetsCompat.Type.statusBars()) ?: true,
            navigationVisible = rootInsets?.isVisible(WindowInsetsCompat.Type.navigationBars()) ?: true,
            behavior = insets.systemBarsBehavior,
        )
        // Hidden bars can be revealed briefly by a swipe.
        insets.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets.hide(WindowInsetsCompat.Type.systemBars())
        // Registers with the view tree's dispatcher, else the ComponentActivity's; if neither
        // exists, the callback is kept but never registered.
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // If the handler is set, invoke returns Unit, so the view stays shown; only a null
                // handler falls through to onHideCustomView.
                onPlayerSystemBack?.invoke() ?: onHideCustomView()
            }
        }.also { callback ->
            hostWebView.findViewTreeOnBackPressedDispatcherOwner()
                ?.onBackPressedDispatcher
                ?.addCallback(callback)
                ?: (activity as? ComponentActivity)?.onBackPressedDispatcher?.addCallback(callback)
        }
        // Only registered if the handler exists at this moment; the lambda re-reads the property
        // on each back event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onPlayerSystemBack != null) {
            val dispatcher = window.onBackInvokedDispatcher
            fullscreenBackDispatcher = dispatcher
            val callback = OnBackInvokedCallback { onPlayerSystemBack?.invoke() }
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback)
            fullscreenBackCallback = callback
        }
        view.setBackgroundColor(AndroidColor.BLACK)
        container.addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        hostWebView.visibility = View.INVISIBLE
    }

    override fun onHideCustomView() {
        // Returns at once when nothing is shown, so repeated calls and dispose without fullscreen
        // do nothing.
        val view = customView ?: return
        val container = view.parent as? ViewGroup
        container?.removeView(view)
        customView = null
        // Captured before clearing and invoked only at the very end, after all fullscreen state is
        // reset.
        val callback = customViewCallback
        customViewCallback = null
        backCallback?.remove()
        backCallback = null
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            fullscreenBackCallback != null
        ) {
            fullscreenBackDispatcher?.unregisterOnBackInvokedCallback(fullscreenBackCallback!!)
        }
        fullscreenBackCallback = null
        fullscreenBackDispatcher = null
        // Drops this client's orientation request under the same token used to take it.
        orientationController?.release(orientationOwner)
        orientationController = null
        fullscreenWindow?.let { window ->
            fullscreenBars?.restore(WindowInsetsControllerCompat(window, window.decorView))
        }
        fullscreenBars = null
        fullscreenWindow = null
        hostWebView.visibility = View.VISIBLE
        hostWebView.requestFocus()
        callback?.onCustomViewHidden()
    }

    /**
     * Sets the flag first, so any later show, progress or file request is refused or ignored.
     */
    fun dispose() {
        disposed = true
        onHideCustomView()
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity is found; returns null if the chain ends without
 * one.
 */
private fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

// The window the WebView is shown in: a dialog's own window when a parent provides one, else the
// activity's.
private fun runtimeHostWindow(view: View, activity: Activity): Window {
    var parent = view.parent
    while (parent != null) {
        // The nearest dialog ancestor wins.
        if (parent is DialogWindowProvider) return parent.window
        parent = parent.parent
    }
    return activity.window
}
