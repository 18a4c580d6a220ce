/*
 * Shows a 24dp white speaker icon that follows videoState.muted, with a crossed-out speaker when
 * muted and a sounding one otherwise. Its accessibility description names the action a tap would
 * take, either restoring sound or muting, rather than the current state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class RecommendationMediaMuteIcon(
    private val videoState: RecommendationVideoState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

        Icon(
            imageVector = if (videoState.muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
            contentDescription = if (videoState.muted) "打开视频声音" else "静音视频",
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}
