/*
 * Shows a black 16:9 placeholder with a play icon and label, and tapping it sets a local expanded
 * flag that opens a fullscreen dialog holding a platform video player and a close button. The flag
 * is the only state. The placeholder tap sets it, while the dialog's close callback, the close
 * button and the foreground/playback effect clear it.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.appForegroundState

@Composable
internal fun CommunityInlineVideo(url: String) {
    // Keyed on url, so a new url recreates the flag as false and an open dialog for one video is
    // not carried over to another.
    var expanded by remember(url) { mutableStateOf(false) }
    val appForeground by appForegroundState().collectAsState()
    val videoPlaybackEnabled = LocalVideoPlaybackEnabled.current
    // Close the fullscreen player when the app leaves the foreground or playback is disabled.
    LaunchedEffect(appForeground, videoPlaybackEnabled) {
        // The effect restarts whenever either key changes, but it only ever clears the flag and
        // never reopens the dialog, so returning to the foreground leaves the player closed until
        // the placeholder is tapped again.
        if (!appForeground || !videoPlaybackEnabled) {
            expanded = false
        }
    }
    // The placeholder never loads the video itself. Only the tap below brings the player into
    // composition.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.Black)
            .clickable { expanded = true },
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Default.PlayCircle,
                contentDescription = "播放帖子视频",
                tint = Color.White,
                modifier = Modifier.size(52.dp)
            )
            Text("点击播放视频", color = Color.White)
        }
    }

    // The dialog and its player exist only while the flag is true, so clearing it removes the
    // player from composition.
    if (expanded) {
        DetailMediaFullscreenDialog(
            onClose = { expanded = false }
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // Playback starts as soon as the dialog opens, with sound and controls, and plays
                // once without the caching media source. Size changes and progress are not
                // tracked.
                PlatformVideoPlayer(
                    modifier = Modifier.fillMaxSize(),
                    url = url,
                    posterUrl = "",
                    title = "帖子视频",
                    autoPlay = true,
                    muted = false,
                    repeat = false,
                    showControls = true,
                    fillCrop = false,
                    showOverlays = true,
                    onVideoSizeChanged = {},
                    playbackProgress = null,
                    useCachingMediaSource = false,
                )
                // statusBarsPadding keeps the button below the status bar. Both this button and
                // the dialog's onClose clear the same flag.
                IconButton(
                    onClick = { expanded = false },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(12.dp)
                        .size(48.dp),
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = Color(0x99000000)
                    )
                ) {
                    Icon(Icons.Default.Close, contentDescription = "关闭视频")
                }
            }
        }
    }
}
