/*
 * Rewrites image requests for matching asset URLs into a sized variant URL and falls back to the
 * untouched request when the variant fails. OriginalMediaImage models are unwrapped to their url
 * and bypass the variant logic. A mutex guards the shared state: a per-model failure map capped at
 * 128 entries and a route-wide retry time. Either one skips variant attempts until it expires. Any
 * failure blocks that model for 60 seconds, 404 or 405 pauses every variant for 60 seconds, and
 * 503 pauses them for 2 seconds.
 */
package com.obrivex.android.ui

import coil3.intercept.Interceptor
import coil3.network.HttpException
import coil3.request.ErrorResult
import coil3.request.ImageResult
import coil3.size.Dimension
import com.obrivex.android.platform.nowEpochMillis
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaImageInterceptor : Interceptor {
    private val mutex = Mutex()
    private val failedUntil = LinkedHashMap<String, Long>()
    private var routeRetryAt = 0L

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        val requestedModel = request.data
        if (requestedModel is OriginalMediaImage) {
            return chain.withRequest(
                request.newBuilder()
                    .data(requestedModel.url)
                    .build(),
            ).proceed()
        }
        val model = requestedModel as? String ?: return chain.proceed()
        // A non-pixel dimension becomes 0, which makes mediaImageVariant return null so the
        // request proceeds unchanged.
        val requested = (chain.size.width as? Dimension.Pixels)?.px ?: 0
        val requestedHeight = (chain.size.height as? Dimension.Pixels)?.px ?: 0
        // The larger side drives the width, so a 200x500 request asks for 500 and gets the 640
        // variant.
        val variant = mediaImageVariant(model, maxOf(requested, requestedHeight)) ?: return chain.proceed()
        val now = nowEpochMillis()
        val skip = mutex.withLock { routeRetryAt > now || (failedUntil[model] ?: 0L) > now }
        if (skip) return chain.proceed()

        // The variant URL is used as both cache keys, so sized images get cache entries separate
        // from the originals.
        val result = chain.withRequest(
            request.newBuilder()
                .data(variant)
                .memoryCacheKey(variant)
                .diskCacheKey(variant)
                .build(),
        ).proceed()
        if (result !is ErrorResult) return result
        // Cancellation is rethrown rather than recorded as a failure and retried with the
        // original.
        if (result.throwable is CancellationException) throw result.throwable

        mutex.withLock {
            val status = ((result.throwable as? HttpException)?.response?.code)
            if (status == 404 || status == 405) routeRetryAt = now + 60_000
            if (status == 503) routeRetryAt = now + 2_000L
            failedUntil[model] = now + 60_000L
            // Iteration order is insertion order, so the earliest-inserted model is evicted first.
            while (failedUntil.size > 128) failedUntil.remove(failedUntil.keys.first())
        }
        return chain.proceed() // the unchanged original request
    }
}
