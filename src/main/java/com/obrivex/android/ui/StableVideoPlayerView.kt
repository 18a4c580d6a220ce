/*
 * Extends the media3 player view so that it paints black until the decoded video fits its surface,
 * then reports the laid-out frame once by posting to the view's message queue. Callers set
 * firstFrameAvailable after a frame renders and set onFrameLaidOut to receive the report. Clearing
 * the flag re-arms the single report.
 */
package com.obrivex.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.abs

internal class StableVideoPlayerView(
    context: Context,
    attrs: AttributeSet?,
) : PlayerView(context, attrs) {
    var onFrameLaidOut: (() -> Unit)? = null

    var firstFrameAvailable: Boolean = false
        set(value) {
            field = value
            // Clearing the flag lets the next fitted frame be reported again.
            if (!value) reportedReady = false
        }

    private var reportedReady = false

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Until every size check passes, black covers whatever the children drew.
        if (!isFrameLaidOut()) {
            canvas.drawColor(Color.BLACK)
            return
        }
        // Each draw after the first successful check returns here, so the callback is posted at
        // most once per arming.
        if (reportedReady) return
        reportedReady = true
        post {
            // The flag is checked again because it may be cleared before the posted block runs.
            if (firstFrameAvailable) onFrameLaidOut?.invoke()
        }
    }

    private fun isFrameLaidOut(): Boolean {
        val exoPlayer = player ?: return false
        val videoSize = exoPlayer.videoSize
        val surface = videoSurfaceView ?: return false
        if (!firstFrameAvailable ||
            videoSize.width <= 0 ||
            videoSize.height <= 0 ||
            surface.width <= 0 ||
            surface.height <= 0 ||
            isLayoutRequested ||
            surface.isLayoutRequested
        ) return false
        val aspectRatio =
            videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height.toFloat()
        // An unapplied 90 or 270 degree rotation swaps width and height, so the ratio is inverted.
        val renderedAspectRatio =
            if (videoSize.unappliedRotationDegrees == 90 ||
                videoSize.unappliedRotationDegrees == 270
            ) {
                1f / aspectRatio
            } else {
                aspectRatio
            }
        // Other resize modes accept any size. In fit mode, the surface ratio must match within one
        // percent; for example, a 16:9 video (1.778) on a 1920x1080 surface gives a ratio of 1.
        return resizeMode != AspectRatioFrameLayout.RESIZE_MODE_FIT ||
            abs(renderedAspectRatio / (surface.width / surface.height.toFloat()) - 1f) <= 0.01f
    }
}
