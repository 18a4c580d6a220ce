/*
 * Maps asset URLs to sized variant URLs and installs the app-wide Coil loader, whose interceptor
 * rewrites requests before the OkHttp fetcher loads them.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

fun mediaImageVariant(url: String, pixels: Int): String? {
    // Non-positive sizes, and URLs not ending in a 36-character hex-and-dash asset id, get no
    // variant.
    if (pixels <= 0 ||
        !Regex("^https://(?:www\\.)?media-host\\.example/api/public/assets/[0-9a-fA-F-]{36}$").matches(url)
    ) {
        return null
    }
    // Picks the smallest bucket that covers the size, for example 50 to 96 and 700 to 1280, and
    // caps at 1280.
    val width = listOf(96, 320, 640, 1_280).firstOrNull { it >= pixels } ?: 1_280
    return "$url/image?w=$width"
}

@Composable
fun ConfigureMediaImages() {
    setSingletonImageLoaderFactory { context ->
        ImageLoader.Builder(context)
            .components {
                add(MediaImageInterceptor())
                // coil-network-ktor2 is not served; coil's OkHttp fetcher loads the images.
                add(OkHttpNetworkFetcherFactory(), Uri::class)
            }
            .build()
    }
}
