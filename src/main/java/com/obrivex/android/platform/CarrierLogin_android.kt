/*
 * Draws 32 SecureRandom bytes and joins them, each read as unsigned 0–255.
 */
package com.obrivex.android.platform

import java.security.SecureRandom

fun carrierRequestProof(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString("") { "".format(it.toInt() and 0xff) }
}
