/*
 * Decodes base64 image data after any "base64," prefix, returning null on failure or empty output.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.base64Decode

internal fun decodeBase64ImageBytes(data: String): ByteArray? = runCatching {
    base64Decode(data.substringAfter("base64,", data).trim())
}.getOrNull()?.takeIf { it.isNotEmpty() }
