/*
 * Builds a per-placement ad session inside Compose. It finds the hosting Activity from the
 * composition context and keeps one policy per placement. That policy is reconfigured whenever the
 * shared ad config or the placement changes, and the session is closed when it leaves composition.
 * A separate diagnostic walks a view tree and logs the image settings and per-image load state of
 * each WebView it finds.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberDiscoveryAdSession(placement: String): DiscoveryAdSession {
    val activity = LocalContext.current.discoveryActivity()
    val scope = rememberCoroutineScope()
    // Keyed on placement only, so the same policy instance survives activity or scope changes.
    val policy = remember(placement) {
        FeedAdPolicy(PrefixedAdStore(placement), requireDiscoveryQualification = false)
    }
    val config = GroMoreAdState.config
    // Reading the config above and keying on it restarts this effect on config changes, which
    // pushes the placement's feed config into the policy again.
    LaunchedEffect(config, placement) {
        policy.configure(GroMoreAdState.feedConfig(placement))
    }
    val session = remember(activity, scope, placement) {
        AndroidDiscoveryAdSession(activity, scope, policyProvider = { policy }, placement = placement)
    }
    // Because the effect is keyed on session, a rebuilt session also disposes and closes the
    // previous one.
    DisposableEffect(session) { onDispose { session.close() } }
    return session
}

/**
 * Unwraps ContextWrapper layers until an Activity is found, and yields null when the chain ends at
 * another context.
 */
private fun Context.discoveryActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.discoveryActivity()
    else -> null
}

/** 记录 WebView 的图片加载设置与每张创意图片的加载状态，并递归检查子视图。 */
internal fun inspectCreativeImages(view: View) {
    // runCatching keeps a failure here from stopping the traversal of the rest of the tree.
    if (view is WebView) runCatching {
        Log.i("WovoonCsj", "Feed WebView mixedContent=${view.settings.mixedContentMode} blockImages=${view.settings.blockNetworkImage} blockLoads=${view.settings.blockNetworkLoads}")
        // The script returns JSON with the page origin and each image's resolved origin (empty if
        // URL parsing fails), completion flag and natural size, and the result is logged
        // asynchronously.
        view.evaluateJavascript("(function(){return JSON.stringify({pageOrigin:location.origin,images:Array.from(document.images).map(function(i){var o='';try{o=new URL(i.currentSrc||i.src,document.baseURI).origin}catch(e){}return {origin:o,complete:i.complete,width:i.naturalWidth,height:i.naturalHeight}})})})()") {
            Log.i("WovoonCsj", "Feed image health=$it")
        }
    }
    if (view is ViewGroup) for (index in 0 until view.childCount) inspectCreativeImages(view.getChildAt(index))
}
