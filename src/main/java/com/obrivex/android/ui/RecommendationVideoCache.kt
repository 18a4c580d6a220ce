package com.obrivex.android.ui

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds one lazily opened disk cache for recommendation videos, hands out data source factories
 * that read and write through it, and prefetches the start of upcoming videos on a single
 * background thread.
 */
object RecommendationVideoCache {
    const val DIRECTORY = "recommendation-video-v1"
    /**
     * The least-recently-used evictor keeps the cache at or under this size: 192 × 1024 × 1024 =
     * 201,326,592 bytes.
     */
    const val MAX_BYTES = 192L * 1024L * 1024L
    /**
     * Only the first 786,432 bytes (768 KiB) of each prefetched video are cached.
     */
    const val PREFIX_BYTES = 768L * 1024L
    private const val FRAGMENT_BYTES = 2L * 1024L * 1024L
    /**
     * At most this many URLs from each prefetch call are cached; with five URLs, only the first
     * two are fetched.
     */
    private const val PREFETCH_CANDIDATES = 2

    /**
     * Set before the first construction attempt, so a failed open is never retried and later calls
     * keep returning null.
     */
    private var initialized = false
    private var cache: SimpleCache? = null
    /**
     * One thread runs the prefetch tasks in FIFO order from an unbounded queue; with core timeout
     * allowed, it exits after 30 idle seconds and is recreated on the next submit.
     */
    private val worker = ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        { runnable ->
            Thread(runnable, "recommendation-prefetch").apply {
                // As a daemon at minimum priority, the thread does not keep the process alive and
                // yields to playback work.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        },
    ).apply { allowCoreThreadTimeOut(true) }

    /**
     * Synchronized so concurrent callers share a single SimpleCache, because a second instance on
     * the same directory would fail.
     */
    @Synchronized
    internal fun get(context: Context): SimpleCache? {
        if (initialized) return cache
        initialized = true
        cache = try {
            SimpleCache(
                File(context.cacheDir, DIRECTORY),
                LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                StandaloneDatabaseProvider(context),
            ).also { instance ->
                try {
                    // If the cache's setup failed, this throws; releasing first frees the
                    // directory before the outer catch turns the failure into null.
                    instance.checkInitialization()
                } catch (error: Exception) {
                    instance.release()
                    throw error
                }
            }
        } catch (_: Exception) {
            null
        }
        return cache
    }

    internal fun clear(context: Context): Boolean {
        // Returns false when the cache could not be opened or removal threw.
        return get(context)?.let(::clearStorage) ?: false
    }

    internal fun clearStorage(storage: Cache): Boolean {
        return try {
            // The keys are copied before removal so that iteration does not run over the set being
            // changed; if a removal throws, earlier entries stay removed and the result is false.
            storage.keys.toList().forEach(storage::removeResource)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * With FLAG_IGNORE_CACHE_ON_ERROR, a cache error makes reads bypass the cache and go upstream.
     * New data is written in fragments of up to 2 MiB.
     */
    internal fun cachedFactory(cache: Cache, upstream: DataSource.Factory): CacheDataSource.Factory {
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            .setCacheWriteDataSinkFactory(
                CacheDataSink.Factory()
                    .setCache(cache)
                    .setFragmentSize(FRAGMENT_BYTES),
            )
    }

    /**
     * Each source chooses its backing per open call: https URIs go through the shared cache when
     * it opened, and every other URI goes to a DefaultDataSource with upstream as its network
     * source.
     */
    fun playbackFactory(context: Context, upstream: DataSource.Factory): DataSource.Factory {
        return DataSource.Factory {
            object : DataSource {
                /**
                 * Listeners are kept because they may be added before open, and each delegate
                 * created later must receive all of them.
                 */
                private val listeners = mutableListOf<TransferListener>()
                private var delegate: DataSource? = null
                override fun addTransferListener(listener: TransferListener) {
                    listeners += listener
                    delegate?.addTransferListener(listener)
                }
                @Throws(IOException::class)
                override fun open(dataSpec: DataSpec): Long {
                    // The first call may block on the synchronized lock while the cache directory
                    // is opened.
                    val cache = if (dataSpec.uri.scheme == "https") get(context) else null
                    val dataSource = if (cache != null) {
                        cachedFactory(cache, upstream).createDataSource()
                    } else {
                        DefaultDataSource.Factory(context, upstream).createDataSource()
                    }
                    // Stored before open so that close still releases the delegate if open throws.
                    delegate = dataSource
                    listeners.forEach(dataSource::addTransferListener)
                    return dataSource.open(dataSpec)
                }
                @Throws(IOException::class)
                override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                    // Reading before open fails fast with IllegalStateException.
                    return checkNotNull(delegate).read(buffer, offset, length)
                }
                override fun getUri() = delegate?.uri
                override fun getResponseHeaders() = delegate?.responseHeaders ?: emptyMap()
                @Throws(IOException::class)
                override fun close() {
                    try {
                        delegate?.close()
                    } finally {
                        // Cleared even if close throws, so the next open always builds a fresh
                        // delegate.
                        delegate = null
                    }
                }
            }
        }
    }

    // Caches the leading bytes of the first URLs on the background worker; resumes once done or cancelled.
    suspend fun prefetch(
        context: Context,
        urls: List<String>,
        upstream: DataSource.Factory = gatewayMediaDataSource(true),
    ) {
        // Suspends until the worker's finally block resumes it or the coroutine is cancelled.
        suspendCancellableCoroutine { continuation ->
            val cancelled = AtomicBoolean(false)
            // Lets the cancellation handler, running on another thread, stop the write in
            // progress.
            val activeWriter = AtomicReference<CacheWriter?>()
            val task = worker.submit(Runnable {
                try {
                    // Returning here still runs the outer finally, so the caller resumes even when
                    // the cache is unavailable.
                    val activeCache = get(context) ?: return@Runnable
                    urls.take(PREFETCH_CANDIDATES).forEach { url ->
                        if (cancelled.get()) return@Runnable
                        val dataSource = cachedFactory(activeCache, upstream).createDataSource()
                        // The length limit caches bytes 0 to PREFIX_BYTES − 1 only; the
                        // fragmentation flag lets the sink split that range into fragments.
                        val dataSpec = DataSpec.Builder()
                            .setUri(url)
                            .setLength(PREFIX_BYTES)
                            .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                            .build()
                        val writer = CacheWriter(dataSource, dataSpec, null, null)
                        activeWriter.set(writer)
                        // Rechecked after publishing the writer, because a cancellation between
                        // the earlier check and set() would have found no writer to cancel.
                        if (cancelled.get()) {
                            writer.cancel()
                            return@Runnable
                        }
                        // An IOException on one URL is swallowed so the next URL is still tried.
                        try {
                            writer.cache()
                        } catch (_: IOException) {
                        } finally {
                            // Clears the reference only if it still holds this writer.
                            activeWriter.compareAndSet(writer, null)
                        }
                    }
                } finally {
                    // After cancellation the continuation is no longer active, so this resume is
                    // skipped.
                    if (continuation.isActive) continuation.resume(Unit)
                }
            })
            continuation.invokeOnCancellation {
                cancelled.set(true)
                activeWriter.get()?.cancel()
                task.cancel(true)
                // The object returned by submit is a FutureTask, which is a Runnable, so an
                // unstarted task can be dropped from the queue.
                worker.remove(task as Runnable)
            }
        }
    }
}

/**
 * Starts prefetching the candidate URLs only while the screen is resumed and playback is healthy,
 * and stops after one full pass.
 */
@Composable
fun RecommendationVideoPrefetch(player: ExoPlayer, urls: List<String>, enabled: Boolean) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(player, urls, enabled, lifecycle) {
        // Empty when the player has no current item.
        val current = player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        val work = recommendationPrefetchCandidates(current, urls)
        // Nothing runs when prefetch is disabled or there are no candidates, and changing any
        // effect key restarts this check.
        if (!enabled || work.isEmpty()) return@LaunchedEffect
        // The block is cancelled when the lifecycle drops below RESUMED and restarts on resume,
        // including the 350 ms wait.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // complete becomes true only when prefetch returns normally, because cancellation
            // throws before the assignment.
            var complete = false; var prefetch: Job? = null
            try {
                delay(350)
            // Prefetch only while playback is running with enough buffered ahead; pause it otherwise.
            while (isActive && !complete) {
                // Requires at least 3,000 ms buffered; with 2,500 ms buffered, a running prefetch
                // is cancelled and relaunched later from the start.
                if (player.isPlaying && player.totalBufferedDuration >= 3_000) {
                    // Launched as a child so that the loop keeps polling every 200 ms while the
                    // prefetch runs.
                    if (prefetch == null) prefetch = launch { RecommendationVideoCache.prefetch(context, work); complete = true }
                } else { prefetch?.cancel(); prefetch = null }
                delay(200)
            }
            } finally { prefetch?.cancel() } }
    }
}
