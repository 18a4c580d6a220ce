/*
 * Renders one feed ad slot in Compose, backed by a per-token entry that the Android ad session
 * holds. The session is told to show or hide that entry whenever activity, visibility, width or
 * density change. The mediation manager is resumed only while the ad view is actually on screen.
 * When shown, the native ad view is moved into a card under a dismiss header; otherwise a spacer
 * holds the slot's last measured height.
 */
package com.obrivex.android.ui

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.obrivex.android.ads.CsjAds
import com.obrivex.android.ads.TapOnlyAdLayout

@Composable
fun DiscoveryFeedAd(
    session: DiscoveryAdSession,
    active: Boolean,
    visible: Boolean,
    token: String,
    modifier: Modifier,
) {
    // An open fullscreen placement counts as inactive, so the feed ad is hidden while it is up.
    val uiActive = active && !MobileAdPlacements.fullscreenOpen
    val context = LocalContext.current
    if (!CsjAds.enabled(context)) return
    // Any session that is not an AndroidDiscoveryAdSession throws ClassCastException here.
    val sessionImpl = session as AndroidDiscoveryAdSession
    // The entry is fetched once per session and token pair and then reused across recompositions.
    val entry = remember(sessionImpl, token) { sessionImpl.entry(token) }
    if (entry.dismissed) return
    val density = LocalDensity.current
    BoxWithConstraints(modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The 24 dp matches the Column's 12 dp padding on each side, so a 360 dp maxWidth passes
        // 336 dp to show.
        val widthDp = maxWidth - 24.dp
        DisposableEffect(sessionImpl, entry, uiActive, visible, widthDp, density.density) {
            // Any key change reruns this, so a new width or density calls show again, and leaving
            // composition hides the entry.
            if (uiActive && visible) sessionImpl.show(entry, widthDp.value, density.density) else sessionImpl.hide(entry)
            onDispose { sessionImpl.hide(entry) }
        }
        val entryView = entry.view
        val shown = uiActive && visible && entry.permit && entryView != null
        DisposableEffect(entry, entryView, shown) {
            // Errors from the mediation manager are swallowed, so a failing pause or resume does
            // not break composition.
            runCatching { if (shown) entry.ad?.mediationManager?.onResume() else entry.ad?.mediationManager?.onPause() }
            onDispose { runCatching { entry.ad?.mediationManager?.onPause() } }
        }
        if (shown && entryView != null) {
            // onSizeChanged sits before the vertical padding, so occupiedHeight includes that 8 dp
            // above and below the card.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { if (it.height > 0) entry.occupiedHeight = with(density) { it.height.toDp() } }
                    .padding(vertical = 8.dp),
                shape = AppCorners.card,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, AppPalette.divider),
            ) {
                Column(Modifier.padding(12.dp)) {
                    AdDismissHeader(onDismiss = { sessionImpl.dismiss(entry) }, modifier = Modifier.padding(bottom = 8.dp))
                    // A new view instance recreates the AndroidView, so its factory runs again and
                    // attaches that view.
                    key(entryView) {
                        AndroidView(
                            factory = { ctx ->
                                TapOnlyAdLayout(ctx).apply {
                                    // Detach the ad view from any previous host before adding it here
                                    (entryView.parent as? ViewGroup)?.removeView(entryView)
                                    // Turning off clipping lets the ad's content draw past this
                                    // layout's bounds.
                                    clipChildren = false
                                    clipToPadding = false
                                    // A positive fixed height on the ad view is kept; zero,
                                    // negative or missing params fall back to wrap content.
                                    val height = entryView.layoutParams?.height?.takeIf { it > 0 }
                                        ?: ViewGroup.LayoutParams.WRAP_CONTENT
                                    addView(entryView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = entry.height),
                            onRelease = { it.removeAllViews() },
                        )
                    }
                }
            }
        } else {
            // With no ad view the slot collapses to 1 dp; otherwise it reserves the last measured
            // card height.
            Spacer(Modifier.fillMaxWidth().height(if (entryView == null) 1.dp else entry.occupiedHeight))
        }
    }
}
