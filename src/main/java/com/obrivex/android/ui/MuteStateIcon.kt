/*
 * Draws a white volume icon, usable as a composable lambda, that follows the mute flag of a
 * recommendation video state.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class MuteStateIcon(
    private val state: RecommendationVideoState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector =
                if (state.muted) {
                    Icons.Default.VolumeOff
                } else {
                    Icons.Default.VolumeUp
                },
            contentDescription = if (state.muted) "打开视频声音" else "静音视频",
            tint = Color.White,
        )
    }
}
