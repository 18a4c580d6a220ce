package com.obrivex.android.ui

import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun AppWebView(
    modifier: Modifier = Modifier,
    url: String? = null,
    localWorkId: String? = null,
    workId: String? = null,
    workVersion: String? = null,
    onLoadStateChanged: (WebViewLoadState) -> Unit = {},
    onReady: (() -> Unit)? = null,
    onExit: (() -> Unit)? = null,
    onProgress: (Int) -> Unit = {},
    showLoading: Boolean = true,
    loadingTitle: String = "启动作品",
    onLoadingDismiss: (() -> Unit)? = null,
    contentDescription: String? = null,
    onReload: (() -> Unit)? = null,
    html: String? = null,
) {
    // Neither a url nor a local work: render the given content directly through
    // the native WebView, outside any compliance session.
    if (url == null && localWorkId == null) {
        NativeAppWebView(modifier, null, null, workId, workVersion, onLoadStateChanged, null, null, html = html)
        return
    }

    val compliance = LocalComplianceController.current
    val sessionState = compliance?.play?.collectAsState()?.value
    val session = sessionState
    // compliance!! cannot throw here: session is only non-null when compliance exists, and the url
    // check runs first. Rendering needs all three: a url, a running session, and the controller's
    // approval of that url.
    val canRender = url != null && session != null && session.running && compliance!!.canRender(url)
    val currentOnLoadStateChanged = rememberUpdatedState(onLoadStateChanged)
    // Per-session load state so each new play session (or url) starts Loading.
    var lastLoad by remember(session?.sessionId, url) { mutableStateOf<WebViewLoadState>(WebViewLoadState.Loading) }
    // Loading card progress; cleared when a finished load starts loading again.
    val nativeLoadProgress = remember(session?.sessionId, url) { mutableStateOf<Int?>(null) }
    // Loading cover: after 8s still loading, mark the load as slow; after
    // another 4s still loading, reveal the WebView.
    val slowLoading = remember(session?.sessionId, url) { mutableStateOf(false) }
    val loadRevealed = remember(session?.sessionId, url) { mutableStateOf(false) }
    // Restarts on every lastLoad change. Any non-Loading state clears the slow flag and stops the
    // timers. Example: a load starting at 0s shows the slow state at 8s and reveals the WebView at
    // 12s if still loading.
    LaunchedEffect(url, session?.sessionId, lastLoad) {
        slowLoading.value = false
        if (lastLoad != WebViewLoadState.Loading) return@LaunchedEffect
        delay(8_000)
        slowLoading.value = true
        delay(4_000)
        if (lastLoad == WebViewLoadState.Loading) loadRevealed.value = true
    }
    // Register this host with the compliance controller for the url and
    // release it when the host leaves composition or the url changes.
    DisposableEffect(compliance, url) {
        // A fresh owner per attach, so release drops only this registration and not another host's
        // hold on the same url.
        val owner = Any()
        if (url != null && compliance != null) {
            compliance.attach(url, owner)
        }
        onDispose {
            // Mirrors the attach guard, so only a registration that was made is released.
            if (url != null) {
                compliance?.release(url, owner)
            }
        }
    }
    if (!canRender) {
        val message = when {
            // Local works get this message whenever they cannot render, before any session state
            // is checked.
            localWorkId != null -> "本地作品缺少健康游戏会话，请使用平台已发布作品"
            // Null when there is no controller or it has no play state.
            sessionState == null -> "请从作品页面重新打开作品"
            else -> sessionState.message?.ifBlank { "请从作品页面重新启动" } ?: "请从作品页面重新打开作品"
        }
        // No live session for this url: report the failure once per message.
        LaunchedEffect(message) {
            // Reads the latest callback without restarting the effect when the caller passes a new
            // lambda.
            currentOnLoadStateChanged.value(WebViewLoadState.Failed(message))
        }
        Surface(modifier = modifier) {
            Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(message)
            }
        }
        return
    }

    // Box so we can overlay a loading cover + the time badge over the WebView
    // without any extra window/dialog.
    Box(modifier = modifier.semantics { contentDescription?.let { this.contentDescription = it } }, contentAlignment = Alignment.TopStart) {
        // Keyed on sessionId so a new play session mounts a fresh NativeAppWebView.
        key(sessionState?.sessionId) {
        NativeAppWebView(
            modifier = Modifier.fillMaxSize(),
            url = url,
            onLoadStateChanged = { state ->
                // A finished load starting over resets the progress and the cover.
                if (state == WebViewLoadState.Loading && lastLoad != WebViewLoadState.Loading) {
                    // Progress and reveal from the previous load must not carry into the new one.
                    nativeLoadProgress.value = null
                    loadRevealed.value = false
                }
                lastLoad = state
                currentOnLoadStateChanged.value(state)
                // A failed load ends the play session if this url may still render.
                if (state is WebViewLoadState.Failed && compliance != null) {
                    // url is non-null because canRender already passed. Once the url may no longer
                    // render, stopPlay is not called again.
                    if (compliance.canRender(url!!)) {
                        compliance.stopPlay(state.reason)
                    }
                }
            },
            onReady = onReady,
            onExit = onExit,
            onProgress = { progress ->
                nativeLoadProgress.value = progress
                onProgress(progress)
            }
        )
        }
        // Loading cover shown while the WebView is still loading and not revealed.
        if (showLoading &&
            lastLoad == WebViewLoadState.Loading &&
            !loadRevealed.value) {
            GameLoadingOverlay(
                title = loadingTitle,
                progress = nativeLoadProgress.value,
                connecting = false,
                slow = slowLoading.value,
                onRetry = onLoadingDismiss ?: onReload,
                onReveal = { loadRevealed.value = true },
            )
        }
        // Time-limited testing badge: remaining seconds in the top-right.
        if (compliance?.timeLimited == true) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .safeDrawingPadding()
                    .padding(8.dp),
            ) {
                Text(
                    text = "健康游戏 · 会话剩余 ${session?.remainingSeconds ?: 0L} 秒",
                    modifier = Modifier.padding(8.dp),
                )
            }
        }
    }
}
