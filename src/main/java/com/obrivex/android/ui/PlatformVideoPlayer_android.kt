/*
 * Plays a video URL on Android through a Media3 ExoPlayer shown in a PlayerView, with a poster
 * cover, a loading spinner, an error card with retry and a replay button layered on top. The
 * player is built or reused inside remember, and a set of effects then attach a listener, load the
 * media item, apply mute, repeat and autoplay, and follow the lifecycle. An optional
 * VideoPlaybackProgress session can keep one player alive across hosts for the same URL and
 * exposes progress, seek and retry hooks. ownsSession gates every callback, so only the host
 * holding the session lease changes shared state. Disposal releases the player unless the session
 * still retains it.
 */
package com.obrivex.android.ui

import android.os.SystemClock
import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import com.obrivex.android.R
import kotlinx.coroutines.delay

/**
 * Android 上以 ExoPlayer 播放 HTTP MP4。
 */
@Composable
fun PlatformVideoPlayer(
    modifier: Modifier,
    url: String,
    posterUrl: String,
    title: String,
    autoPlay: Boolean,
    muted: Boolean,
    repeat: Boolean,
    showControls: Boolean,
    fillCrop: Boolean,
    showOverlays: Boolean,
    onVideoSizeChanged: (Float) -> Unit,
    playbackProgress: VideoPlaybackProgress?,
    useCachingMediaSource: Boolean,
) {
    // When playback is disabled through the composition local, only a black box is drawn and no
    // player is ever created.
    if (!LocalVideoPlaybackEnabled.current) {
        Box(modifier.background(Color.Black))
        return
    }

    // retryKey goes back to 0 when the URL or session changes, so a new source always starts on
    // the reuse path again.
    var retryKey by remember(url, playbackProgress) { mutableIntStateOf(0) }
    // The overlay flags are also keyed on retryKey, so each retry starts with no error, buffering
    // shown and no first frame.
    var errorMessage by remember(url, retryKey, playbackProgress) { mutableStateOf<String?>(null) }
    var buffering by remember(url, retryKey, playbackProgress) { mutableStateOf(true) }
    var firstFrameRendered by remember(url, retryKey, playbackProgress) { mutableStateOf(false) }
    // 无控件的静音预览不解码音轨
    val audioTrackDisabled = muted && !showControls && playbackProgress == null
    // Also keyed on audioTrackDisabled because that key rebuilds the player, and the new player
    // has not laid out a frame yet.
    var frameLaidOut by remember(url, retryKey, playbackProgress, audioTrackDisabled) { mutableStateOf(false) }
    var hasReachedPlaybackEnd by remember(url, retryKey, playbackProgress) { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val onVideoSizeChangedLatest by rememberUpdatedState(onVideoSizeChanged)

    // A change to any key builds a new player, and the old one is released by the listener
    // effect's onDispose. Reuse only happens when retryKey is 0, so a retry always gets a fresh
    // player even if the session holds one for this URL.
    val exoPlayer: ExoPlayer = remember(url, retryKey, audioTrackDisabled, playbackProgress, useCachingMediaSource) {
        val retainedSession = playbackProgress?.takeIf { it.retainNativePlayer }
        // 首次加载时复用会话中保留的同一 URL 播放器
        if (retryKey == 0 && retainedSession != null && retainedSession.nativePlayerUrl == url) {
            (retainedSession.nativePlayer as? ExoPlayer)?.let { return@remember it }
        }
        // Reached when reuse did not happen, so the session's previous retained player goes
        // through releaseSession before a replacement is built.
        retainedSession?.releaseSession()
        val upstream = gatewayMediaDataSource()
        // The plain DefaultDataSource is used only when there is no retained session and caching
        // was not requested. Every other case reads through RecommendationVideoCache, built from
        // the application context.
        val dataSourceFactory: DataSource.Factory = if (retainedSession == null && !useCachingMediaSource) {
            DefaultDataSource.Factory(context, upstream)
        } else {
            RecommendationVideoCache.playbackFactory(context.applicationContext, upstream)
        }
        val factory = DefaultMediaSourceFactory(dataSourceFactory)
        val builder = ExoPlayer.Builder(context).setMediaSourceFactory(factory)
        // Retained sessions get a small buffer. There is at least 3 s and at most 10 s of buffer,
        // playback starts after 400 ms, it resumes after 1 s of rebuffering, and there is a 12 MiB
        // cap. Because time is not prioritized over size, the byte cap can stop loading before the
        // 3 s minimum.
        if (retainedSession != null) {
            builder.setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(3000, 10000, 400, 1000)
                    .setTargetBufferBytes(12 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build(),
            )
        } else if (audioTrackDisabled) {
            // Silent previews get the same window but need 500 ms before starting and have an 8
            // MiB cap. All other players keep the library defaults.
            builder.setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(3000, 10000, 500, 1000)
                    .setTargetBufferBytes(8 * 1024 * 1024)
                    .build(),
            )
        }
        builder.build().apply {
            // The second argument makes muted players skip audio focus handling and noisy-output
            // pausing.
            setAudioAttributes(AudioAttributes.DEFAULT, !muted)
            setHandleAudioBecomingNoisy(!muted)
            // Turning off the audio track type means silent previews never select or decode audio
            // at all.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, audioTrackDisabled)
                .build()
            // Writing the player back into the session lets a later host with the same URL reuse
            // it, and gives the session a way to release it.
            if (retainedSession != null) {
                retainedSession.nativePlayer = this
                retainedSession.nativePlayerUrl = url
                retainedSession.releaseNativePlayer = { release() }
            }
        }
    }
    // A fresh identity per player. Through hostLease it tells this host apart from others bound to
    // the same session.
    val hostToken = remember(exoPlayer) { Any() }
    val foregroundGate = remember(exoPlayer, lifecycleOwner) {
        VideoForegroundGate()
    }
    // With no session, this host always owns playback. Otherwise it must hold the lease and, in
    // retain mode, the session's player must be this exact instance. Stale hosts therefore ignore
    // their callbacks.
    fun ownsSession(): Boolean =
        playbackProgress == null ||
            (
                playbackProgress.hostLease.owns(hostToken) &&
                    (!playbackProgress.retainNativePlayer || playbackProgress.nativePlayer === exoPlayer)
                )
    // The lease is claimed when the player or session appears and returned on disposal, which
    // keeps ownsSession in step with composition.
    DisposableEffect(exoPlayer, playbackProgress) { playbackProgress?.hostLease?.claim(hostToken); onDispose { playbackProgress?.hostLease?.release(hostToken) } }
    val startedAtMs = remember(exoPlayer) { SystemClock.elapsedRealtime() }
    // Prefetching of the session's next URLs is enabled only for autoplaying retained sessions
    // with no current error.
    RecommendationVideoPrefetch(
        exoPlayer,
        playbackProgress?.prefetchUrls ?: emptyList(),
        autoPlay && playbackProgress?.retainNativePlayer == true && errorMessage == null,
    )

    // One update is sent at once, then one every 250 ms while the host is RESUMED.
    // repeatOnLifecycle cancels the loop below RESUMED and restarts it on return.
    LaunchedEffect(exoPlayer, playbackProgress, lifecycleOwner) {
        val progress = playbackProgress ?: return@LaunchedEffect
        progress.update(exoPlayer.currentPosition, exoPlayer.duration)
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                if (ownsSession()) progress.update(exoPlayer.currentPosition, exoPlayer.duration)
                delay(250L)
            }
        }
    }

    // Seek and retry both check ownership at call time, so a handler left behind by a stale host
    // does nothing.
    DisposableEffect(exoPlayer, playbackProgress) {
        val seekHandler: (Long) -> Unit = { positionMs ->
            if (ownsSession()) exoPlayer.seekTo(positionMs)
        }
        val retryHandler: () -> Unit = {
            if (ownsSession()) {
                errorMessage = null
                retryKey += 1
            }
        }
        playbackProgress?.retryHandler = retryHandler
        playbackProgress?.isPlaying = exoPlayer.isPlaying
        playbackProgress?.seekHandler = seekHandler
        // A handler is cleared only if it is still ours, so disposing an old host does not wipe
        // handlers a newer host registered first.
        onDispose {
            playbackProgress?.let {
                if (it.seekHandler === seekHandler) it.seekHandler = null
                if (it.retryHandler === retryHandler) it.retryHandler = null
            }
        }
    }

    // The error is mirrored into the session only while this host owns it and the session holds no
    // player or this one.
    LaunchedEffect(exoPlayer, playbackProgress, errorMessage) {
        if (ownsSession() &&
            (playbackProgress?.nativePlayer == null || playbackProgress?.nativePlayer === exoPlayer)
        ) {
            playbackProgress?.errorMessage = errorMessage
        }
    }

    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!ownsSession()) return
                playbackProgress?.isPlaying = isPlaying
            }
            override fun onPlaybackStateChanged(state: Int) {
                if (!ownsSession()) return
                // Buffering is recomputed on every state change. STATE_ENDED also stops the
                // reported playing state and arms the replay button.
                buffering = state == Player.STATE_BUFFERING
                if (state == Player.STATE_ENDED) {
                    hasReachedPlaybackEnd = true
                    playbackProgress?.isPlaying = false
                }
            }
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // A seek clears the ended flag only if it lands more than 1 s before the end. For
                // example, with a 30 000 ms duration, seeking to 29 500 keeps the flag. Clips
                // shorter than 1 s never clear it this way.
                if (
                    reason == Player.DISCONTINUITY_REASON_SEEK &&
                    hasReachedPlaybackEnd &&
                    newPosition.positionMs < (exoPlayer.duration - 1_000L).coerceAtLeast(0L)
                ) {
                    hasReachedPlaybackEnd = false
                }
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // The ratio includes the pixel aspect. For example, 1440×1080 with a ratio of
                // 1.333 gives about 1.78, the same as 1920×1080 square pixels.
                if (videoSize.width <= 0 || videoSize.height <= 0 || !ownsSession()) return
                onVideoSizeChangedLatest(
                    (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height,
                )
            }
            // A rendered frame proves playback recovered, so any earlier error text is dropped.
            override fun onRenderedFirstFrame() {
                if (!ownsSession()) return
                firstFrameRendered = true
                errorMessage = null
                playbackProgress?.isPlaying = exoPlayer.isPlaying
            }
            override fun onPlayerError(error: PlaybackException) {
                if (!ownsSession()) return
                errorMessage = error.message
                playbackProgress?.isPlaying = false
            }
        }
        exoPlayer.addListener(listener)
        // A reused player may already be in error without a new callback, so its stored error is
        // replayed into the listener once.
        exoPlayer.playerError?.let(listener::onPlayerError)
        // The surface is detached from a session's player so it can outlive this view. The player
        // is released unless the session still retains this instance.
        onDispose {
            exoPlayer.removeListener(listener)
            if (playbackProgress?.nativePlayer === exoPlayer) {
                exoPlayer.clearVideoSurface()
            }
            if (playbackProgress?.retainNativePlayer != true || playbackProgress?.nativePlayer !== exoPlayer) {
                exoPlayer.release()
            }
        }
    }

    // A retained player that already holds this URL keeps its loaded item, position and buffer.
    // Only the buffering flag and aspect ratio are restored from it.
    LaunchedEffect(exoPlayer, url, title) {
        if (playbackProgress?.retainNativePlayer == true &&
            exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString() == url
        ) {
            buffering = exoPlayer.playbackState == Player.STATE_BUFFERING
            // 复用播放器时 onVideoSizeChanged 不再回调,此处补回一次宽高比。
            val videoSize = exoPlayer.videoSize
            if (videoSize.width > 0 && videoSize.height > 0) {
                onVideoSizeChangedLatest(
                    (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height,
                )
            }
            return@LaunchedEffect
        }
        // Otherwise every overlay flag is reset before loading, since the item and MIME type are
        // replaced and prepare starts loading from scratch.
        buffering = true
        firstFrameRendered = false
        frameLaidOut = false
        errorMessage = null
        exoPlayer.setMediaItem(
            MediaItem.Builder()
                .setUri(url)
                .setMimeType(MimeTypes.VIDEO_MP4)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
                .build()
        )
        exoPlayer.prepare()
    }

    // Re-applied whenever mute or repeat changes. Volume 0 silences playback even when the audio
    // track is enabled.
    LaunchedEffect(exoPlayer, muted, repeat) {
        if (!ownsSession()) return@LaunchedEffect
        exoPlayer.setAudioAttributes(AudioAttributes.DEFAULT, !muted)
        exoPlayer.setHandleAudioBecomingNoisy(!muted)
        exoPlayer.repeatMode = if (repeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        exoPlayer.volume = if (muted) 0f else 1f
    }

    // VideoForegroundGate combines autoPlay with whether the lifecycle is currently RESUMED to
    // decide between play and pause.
    LaunchedEffect(exoPlayer, autoPlay, lifecycleOwner) {
        if (!ownsSession()) return@LaunchedEffect
        if (foregroundGate.request(autoPlay, lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))) {
            exoPlayer.play()
        } else {
            exoPlayer.pause()
        }
    }

    DisposableEffect(lifecycleOwner, exoPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            if (!ownsSession()) return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // The gate is told playWhenReady before pausing, so ON_RESUME can ask it
                    // whether to start playing again.
                    foregroundGate.pause(exoPlayer.playWhenReady)
                    exoPlayer.pause()
                }
                Lifecycle.Event.ON_RESUME -> {
                    if (foregroundGate.resume()) exoPlayer.play()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Keying on the player builds a new view for each new player. onRelease then unbinds the
        // old view from its player.
        key(exoPlayer) {
            AndroidView(
                factory = { viewContext ->
                    (LayoutInflater.from(viewContext).inflate(R.layout.wovan_video_player, null, false) as StableVideoPlayerView).apply {
                        // PlayerView's own spinner is turned off, and the Compose overlay below
                        // replaces it.
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                        resizeMode = if (fillCrop) {
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        } else {
                            AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                        setUseController(showControls)
                        controllerAutoShow = false
                        isClickable = showControls
                        isFocusable = showControls
                        controllerShowTimeoutMs = 3500
                        // Without keeping content, a player reset clears the old frame instead of
                        // leaving it on screen.
                        setKeepContentOnPlayerReset(false)
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        // The view's laid-out callback is what removes the poster cover. The
                        // update block re-registers it on every recomposition.
                        onFrameLaidOut = {
                            frameLaidOut = true
                        }
                        player = exoPlayer
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { view ->
                    view.onFrameLaidOut = null
                    view.player = null
                },
                update = { view ->
                    view.onFrameLaidOut = {
                        frameLaidOut = true
                    }
                    view.firstFrameAvailable = firstFrameRendered
                    view.invalidate()
                    view.player = exoPlayer
                    view.resizeMode = if (fillCrop) {
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    } else {
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                    view.setUseController(showControls)
                    view.controllerAutoShow = false
                    view.isClickable = showControls
                    view.isFocusable = showControls
                },
            )
        }

        // 尚未显示帧时以黑底与封面图遮住播放器
        if (!frameLaidOut) {
            // Until a frame is laid out, a black box covers the view, with the poster scaled the
            // same way as the video's zoom or fit mode.
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                if (posterUrl.isNotBlank()) {
                    AsyncImage(
                        model = posterUrl,
                        contentDescription = "$title 首页图",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = if (fillCrop) ContentScale.Crop else ContentScale.Fit,
                    )
                }
            }
        }

        // The spinner appears only before the first frame. Later rebuffering shows nothing,
        // because PlayerView buffering is off as well.
        if (showOverlays && buffering && errorMessage == null && !firstFrameRendered) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = Color.White,
                strokeWidth = 3.dp,
            )
        }

        // The error card is drawn only outside retain mode. Retained sessions receive the error
        // through playbackProgress.errorMessage instead.
        if (showOverlays && (playbackProgress == null || !playbackProgress.retainNativePlayer)) {
            errorMessage?.let { message ->
                Surface(
                    shape = AppCorners.card,
                    color = Color(0xE6191A20),
                    contentColor = Color.White,
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = message,
                            fontSize = 13.sp,
                        )
                        // Bumping retryKey resets the overlay flags and, since the key is now
                        // nonzero, builds a new player instead of reusing one.
                        Button(
                            onClick = {
                                retryKey += 1
                            },
                            modifier = Modifier.padding(top = 10.dp),
                            shape = AppCorners.control,
                        ) {
                            Text("重试")
                        }
                    }
                }
            }
        }

        // The replay button needs controls shown, no repeat, an ended state and no error. It seeks
        // to 0 and plays, and clears the flag directly.
        if (showOverlays && showControls && !repeat && hasReachedPlaybackEnd && errorMessage == null) {
            Button(
                onClick = {
                    hasReachedPlaybackEnd = false
                    exoPlayer.seekTo(0L)
                    exoPlayer.play()
                },
                shape = AppCorners.control,
            ) { Text("重播") }
        }
    }
}
