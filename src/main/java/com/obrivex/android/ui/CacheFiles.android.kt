package com.obrivex.android.ui

import coil3.ImageLoader
import com.obrivex.android.runtime.AndroidAppHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bytes held in the app's cache directory (images, videos, web content). */
internal suspend fun computeCacheSize(): Long = withContext(Dispatchers.IO) {
    AndroidAppHolder.appContext?.cacheDir?.walkBottomUp()?.filter(File::isFile)?.sumOf(File::length) ?: 0L
}

/**
 * Empties the image loader's caches and the cache directory; false when some file could not be
 * deleted.
 */
internal suspend fun clearCacheDir(imageLoader: ImageLoader): Boolean = withContext(Dispatchers.IO) {
    imageLoader.memoryCache?.clear()
    imageLoader.diskCache?.clear()
    val videos = clearManagedVideoCache()
    val dir = AndroidAppHolder.appContext?.cacheDir ?: return@withContext false
    val files = dir.listFiles().orEmpty().map { it.deleteRecursively() }
    videos && files.all { it }
}
