/*
 * Shows a video on this TextureView scaled to fit without distortion, and passes the surface to
 * the session when it arrives and when it is destroyed. Changes to the view size, the surface size
 * or videoRatio reapply the fit. Each frame update calls onReady once decoded is set and a ratio
 * is known.
 */
package com.obrivex.android.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView

internal class DiscoveryPreviewTexture(
    context: Context,
    internal val session: DiscoveryPreviewSession
) : TextureView(context), TextureView.SurfaceTextureListener {
    init {
        surfaceTextureListener = this
    }

    var videoRatio = 0f
        set(value) {
            if (field == value) return
            field = value
            fitVideo()
        }
    var decoded = false
    var onReady: (() -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitVideo()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        fitVideo()
        session.attach(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        fitVideo()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        session.destroyTexture(surface)
        // Returning false means the view does not release the SurfaceTexture itself, so releasing
        // it is left to other code.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (decoded && videoRatio > 0f) onReady?.invoke()
    }

    private fun fitVideo() {
        if (width <= 0 || height <= 0 || videoRatio <= 0f) return
        val viewRatio = width.toFloat() / height
        val scaleX: Float
        val scaleY: Float
        // Wider video keeps full width and shrinks height: a 2.0 ratio in a 1.0 view gives scaleY
        // 0.5, scaled about the centre so the bands split evenly.
        if (videoRatio > viewRatio) {
            scaleX = 1f
            scaleY = viewRatio / videoRatio
        } else {
            scaleX = videoRatio / viewRatio
            scaleY = 1f
        }
        setTransform(Matrix().apply { setScale(scaleX, scaleY, width / 2f, height / 2f) })
    }
}
