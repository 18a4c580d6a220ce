/*
 * Shows a feed ad card only when the config and its placement are both enabled. On each layout
 * pass it records whether the card overlaps its parent. It passes that visibility and a
 * placement-prefixed token to DiscoveryFeedAd.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

@Composable
fun GroMoreFeedCard(
    session: DiscoveryAdSession,
    placement: String,
    token: String,
    canRequest: Boolean,
) {
    val item = GroMoreAdState.config.placement(placement)
    if (!GroMoreAdState.config.enabled || item?.enabled != true) return
    // Starts false, so the ad is treated as hidden until the first layout pass.
    var visible by remember { mutableStateOf(false) }
    DiscoveryFeedAd(
        session = session,
        active = canRequest,
        visible = visible,
        token = "gromore_${placement}_$token",
        modifier = Modifier
            .heightIn(min = 1.dp)
            .onGloballyPositioned {
                val bounds = it.boundsInWindow()
                val parent = it.parentLayoutCoordinates?.boundsInWindow()
                // Visible needs attachment, nonzero width and vertical overlap, e.g. bounds
                // 900–1200 inside parent 0–1000.
                visible = it.isAttached && bounds.width > 0f && parent != null &&
                    bounds.top < parent.bottom && bounds.bottom > parent.top
            },
    )
}
