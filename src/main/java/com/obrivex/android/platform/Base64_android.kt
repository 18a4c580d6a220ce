/*
 * Android Base64 helpers: encoding emits a single line with NO_WRAP, and decoding uses the default
 * flags.
 */
package com.obrivex.android.platform

import android.util.Base64

fun base64Encode(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)

/**
 * Throws IllegalArgumentException when the text is not valid Base64.
 */
fun base64Decode(text: String): ByteArray =
    Base64.decode(text, Base64.DEFAULT)
