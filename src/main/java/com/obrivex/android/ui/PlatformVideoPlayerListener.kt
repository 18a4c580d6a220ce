/*
 * Turns ExoPlayer callbacks into Compose state and updates to the shared progress object for one
 * player host. Every callback first calls ownsSession with this host's token and player and
 * returns without writing anything when it fails, so state changes only while that check holds.
 * Buffering, ended, first-frame and error values go into MutableState objects the caller owns,
 * while position, duration and the playing flag go into the progress object.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

class PlatformVideoPlayerListener(
    private val playbackProgress: VideoPlaybackProgress?,
    private val hostToken: Any,
    private val exoPlayer: ExoPlayer,
    private val bufferingDelegate: MutableState<Boolean>,
    private val endedDelegate: MutableState<Boolean>,
    private val hostStartedAt: Long,
    private val firstFrameRenderedDelegate: MutableState<Boolean>,
    private val onVideoSizeChangedLatestDelegate: State<(Float) -> Unit>,
    private val errorMessageDelegate: MutableState<String?>,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        if (!ownsSession(playbackProgress, hostToken, exoPlayer)) return
        // onEvents runs once per batch of player events, so position and duration are refreshed
        // after each batch; an unknown duration is passed on as the player reports it.
        playbackProgress?.update(player.currentPosition, player.duration)
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!ownsSession(playbackProgress, hostToken, exoPlayer)) return
        playbackProgress?.isPlaying = isPlaying
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (!ownsSession(playbackProgress, hostToken, exoPlayer)) return
        // Both flags are set from one state, so at most one is true, and READY or IDLE clears
        // both.
        bufferingDelegate.value = playbackState == Player.STATE_BUFFERING
        endedDelegate.value = playbackState == Player.STATE_ENDED
    }
    override fun onRenderedFirstFrame() {
        if (!ownsSession(playbackProgress, hostToken, exoPlayer)) return
        // The first rendered frame ends the buffering display even if no READY state change has
        // arrived yet.
        firstFrameRenderedDelegate.value = true
        bufferingDelegate.value = false
    }
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (!ownsSession(playbackProgress, hostToken, exoPlayer)) return
        // The ratio is display width over height: 1920 × 1.0 / 1080 gives about 1.78. The guard
        // skips zero sizes and avoids dividing by zero, and the callback is read from State at
        // event time so the most recent one is called.
        if (videoSize.width > 0 && videoSize.height > 0) onVideoSizeChangedLatestDelegate.value(
            videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height,
        )
    }
    override fun onPlayerError(error: PlaybackException) {
        if (!ownsSession(playbackProgress, hostToken, exoPlayer)) return
        bufferingDelegate.value = false
        val code = error.errorCodeName
        // The error code name is checked in order, ignoring case: NETWORK and TIMEOUT share one
        // message, DECOD matches both decoder and decoding names such as
        // ERROR_CODE_DECODER_INIT_FAILED, and any other code gets the generic message.
        errorMessageDelegate.value = when {
            code.contains("NETWORK", ignoreCase = true) -> "网络连接失败，请检查网络后重试"
            code.contains("TIMEOUT", ignoreCase = true) -> "网络连接失败，请检查网络后重试"
            code.contains("DECOD", ignoreCase = true) -> "当前设备无法解码这个视频"
            else -> "视频加载失败，请重试"
        }
    }
}
