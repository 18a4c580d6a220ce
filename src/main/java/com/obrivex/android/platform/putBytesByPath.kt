/*
 * Uploads raw bytes with their content type through authPutBytes, passing true as its final flag.
 */
package com.obrivex.android.platform

internal suspend fun PlatformApi.putBytesByPath(
    path: String,
    bytes: ByteArray,
    contentType: String,
    extra: Map<String, String>,
): GwResponse = authPutBytes(path, bytes, contentType, extra, true)
