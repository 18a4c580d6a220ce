/*
 * Lays out a full-screen placement host with a dismiss header on top and a white native
 * FrameLayout below it that takes all remaining height. The frame is published through
 * splashContainer so other code can draw the ad into it. Both the header and the frame's release
 * end the request by calling close.
 */
package com.obrivex.android.ui

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun MobileAdPlacementHostContent(request: PlacementRequest, splashContainer: MutableState<FrameLayout?>) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AdDismissHeader({ request.close() }, Modifier.padding(horizontal = 16.dp))
        AndroidView(
            factory = { FrameLayout(it).also { view -> splashContainer.value = view } },
            modifier = Modifier.fillMaxWidth().weight(1f).background(Color.White),
            // When the container view is released, drop it and close the request.
            onRelease = {
                splashContainer.value = null
                request.close()
            }
        )
    }
}
