package com.obrivex.android.ui

/**
 * Decides whether a player plays: on a request, autoplay starts it only while the host is
 * resumed; on pause it keeps whether the player meant to play, and on resume it plays again only
 * then (an autoplay requested while in the background also starts on resume).
 */
internal class VideoForegroundGate {
    private var playOnResume = false

    fun request(autoPlay: Boolean, resumed: Boolean): Boolean {
        playOnResume = autoPlay
        return autoPlay && resumed
    }

    fun pause(playWhenReady: Boolean) {
        playOnResume = playWhenReady
    }

    fun resume(): Boolean = playOnResume
}
