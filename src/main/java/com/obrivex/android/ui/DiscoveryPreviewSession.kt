/*
 * Plays one muted, looping MP4 preview whose ExoPlayer is built, driven and released only inside
 * tasks posted to the shared preview worker, so player, output, texture and wantsPlay are touched
 * only on that thread. Callers may call play, attach and destroyTexture from any thread, and
 * playback starts only when play was requested and a surface is attached. Player events are posted
 * back to the main looper and dropped once the session is closed. close clears the callbacks,
 * marks the session closed and queues the release of the player and the surface.
 */
package com.obrivex.android.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.view.Surface

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import java.util.concurrent.atomic.AtomicInteger

/** 静音循环播放的预览会话，播放器在共享工作线程上运行。 */
class DiscoveryPreviewSession(
    context: Context,
    url: String,
) {
    companion object {
        /**
         * Incremented in the constructor and decremented only after a session's release task runs
         * on the worker, so it counts sessions whose player may still exist.
         */
        internal val activeSessions = AtomicInteger()

        internal fun previewDataSourceFactory(
            context: Context,
            upstream: DataSource.Factory,
        ): DataSource.Factory =
            RecommendationVideoCache.playbackFactory(context.applicationContext, upstream)
    }

    private val worker = DiscoveryPreviewDispatcher.handler
    private val main = Handler(Looper.getMainLooper())

    /**
     * Volatile because close writes it on the caller's thread while posted worker and main tasks
     * read it.
     */
    @Volatile
    private var closed = false

    private var player: ExoPlayer? = null

    private var output: Surface? = null

    private var texture: SurfaceTexture? = null

    /**
     * Last requested play state, kept so attach can apply it once a surface arrives.
     */
    private var wantsPlay = false

    var onSize: ((VideoSize) -> Unit)? = null

    var onFirstFrame: (() -> Unit)? = null

    var onError: (() -> Unit)? = null

    init {
        val appContext = context.applicationContext
        activeSessions.incrementAndGet()
        worker.post {
            // If close ran first, no player is built, and close's later release task finds player
            // null.
            if (closed) return@post
            Trace.beginSection("DiscoveryPreview:create")
            try {
                // Buffers 3 to 10 seconds, starts after 0.5 s of media (1 s after a rebuffer), and
                // caps the buffer at 8 MiB.
                val built = ExoPlayer.Builder(appContext)
                    .setLooper(worker.looper)
                    .setMediaSourceFactory(
                        DefaultMediaSourceFactory(
                            previewDataSourceFactory(appContext, gatewayMediaDataSource()),
                        ),
                    )
                    .setLoadControl(
                        DefaultLoadControl.Builder().setBufferDurationsMs(
                            3_000,
                            10_000,
                            500,
                            1_000,
                        ).setTargetBufferBytes(8 * 1024 * 1024).build(),
                    )
                    .build()
                player = built
                built.volume = 0f
                built.repeatMode = Player.REPEAT_MODE_ONE
                // Audio tracks are disabled as well as muted, and inspect reports this flag.
                built.trackSelectionParameters =
                    built.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                        .build()
                built.addListener(object : Player.Listener {
                    override fun onVideoSizeChanged(size: VideoSize) {
                        deliver { onSize?.invoke(size) }
                    }

                    override fun onRenderedFirstFrame() {
                        deliver { onFirstFrame?.invoke() }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        deliver { onError?.invoke() }
                    }
                })
                built.setMediaItem(
                    MediaItem.Builder().setUri(url).setMimeType(MimeTypes.VIDEO_MP4).build(),
                )
                built.prepare()
            } catch (error: Exception) {
                // A failure while building or preparing is reported the same way as a playback
                // error, on the main thread.
                deliver { onError?.invoke() }
            } finally {
                Trace.endSection()
            }
        }
    }

    // 回调切回主线程执行，会话关闭后丢弃。
    private fun deliver(callback: () -> Unit) {
        main.post { if (!closed) callback() }
    }

    fun play(enabled: Boolean) {
        // The early check only saves a post, and the task checks again because close may run in
        // between.
        if (closed) return
        worker.post {
            if (closed) return@post
            wantsPlay = enabled
            // For example, play(true) before attach stores wantsPlay = true but leaves
            // playWhenReady false until attach supplies a surface.
            player?.playWhenReady = enabled && output != null
        }
    }

    fun attach(value: SurfaceTexture) {
        if (closed) return
        worker.post {
            // Attaching the same texture again does nothing, so no second Surface is created for
            // it.
            if (closed || texture === value) return@post
            val old = output
            val next = Surface(value)
            player?.setVideoSurface(next)
            output = next
            texture = value
            // The old Surface is released only after the player has switched to the new one.
            old?.release()
            player?.playWhenReady = wantsPlay
        }
    }

    fun destroyTexture(value: SurfaceTexture) {
        // Handler.post returns false when the worker looper is exiting, and in that case the
        // texture is released here directly.
        if (!worker.post {
                try {
                    // A stale texture, or any texture after close when texture is null, is only
                    // released in finally, and the current surface is left in place.
                    if (texture !== value) return@post
                    player?.playWhenReady = false
                    player?.clearVideoSurface()
                    output?.release()
                    output = null
                    texture = null
                } finally {
                    value.release()
                }
            }
        ) {
            value.release()
        }
    }

    fun close() {
        if (closed) return
        // Set before anything else so already queued tasks and posted callbacks see it and return.
        closed = true
        onSize = null
        onFirstFrame = null
        onError = null
        worker.post {
            Trace.beginSection("DiscoveryPreview:release")
            try {
                player?.release()
            } finally {
                player = null
                output?.release()
                output = null
                texture = null
                // Decremented in finally so the count still drops if the player release throws.
                activeSessions.decrementAndGet()
                Trace.endSection()
            }
        }
    }

    /**
     * Reads player state and runs the callback on the worker thread; with no player it reports not
     * playing, position 0, size 0x0 and audio not disabled.
     */
    internal fun inspect(callback: (PreviewSnapshot) -> Unit) {
        worker.post {
            val snapshot = player
            callback(
                PreviewSnapshot(
                    snapshot?.isPlaying == true,
                    snapshot?.currentPosition ?: 0L,
                    snapshot?.videoSize?.width ?: 0,
                    snapshot?.videoSize?.height ?: 0,
                    snapshot?.trackSelectionParameters?.disabledTrackTypes
                        ?.contains(C.TRACK_TYPE_AUDIO) == true,
                ),
            )
        }
    }
}
