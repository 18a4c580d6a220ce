package com.obrivex.android.ui

/**
 * Which player host currently holds a VideoPlaybackProgress session: the last host to claim it,
 * until that host releases it or the session is invalidated.
 */
internal class VideoHostLease {
    private var owner: Any? = null

    fun claim(token: Any) {
        owner = token
    }

    // Only the holder can give the lease back, so an old host leaving does not drop a newer one.
    fun release(token: Any) {
        if (owner === token) owner = null
    }

    fun owns(token: Any): Boolean = owner === token

    fun invalidate() {
        owner = null
    }
}

/**
 * With no session a host always owns playback; else it must hold the lease and, in retain mode,
 * the session's player must be this one (as PlatformVideoPlayer's own ownsSession).
 */
internal fun ownsSession(playbackProgress: VideoPlaybackProgress?, hostToken: Any, exoPlayer: Any): Boolean =
    playbackProgress == null ||
        (playbackProgress.hostLease.owns(hostToken) &&
            (!playbackProgress.retainNativePlayer || playbackProgress.nativePlayer === exoPlayer))
