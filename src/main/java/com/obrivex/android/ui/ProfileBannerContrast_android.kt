/*
 * Runs the shared sampler on a loaded Coil image on the default dispatcher, converting it to an
 * Android bitmap first. Any exception, including a failed copy, yields null. A temporary ARGB_8888
 * copy made for a hardware bitmap is recycled after sampling, but the bitmap from the image is
 * not.
 */
package com.obrivex.android.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asImageBitmap
import coil3.Image
import coil3.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sampleLoadedProfileBanner(image: Image): ProfileBannerPixels? =
    withContext(Dispatchers.Default) {
        runCatching {
            val bitmap = image.toBitmap()
            // Hardware bitmaps can't be read pixel by pixel, so sample a software copy.
            val sourceBitmap = if (bitmap.config == Bitmap.Config.HARDWARE) {
                checkNotNull(bitmap.copy(Bitmap.Config.ARGB_8888, false))
            } else {
                bitmap
            }
            try {
                sampleProfileBannerBitmap(sourceBitmap.asImageBitmap())
            } finally {
                if (sourceBitmap !== bitmap) {
                    sourceBitmap.recycle()
                }
            }
        }.getOrNull()
    }
