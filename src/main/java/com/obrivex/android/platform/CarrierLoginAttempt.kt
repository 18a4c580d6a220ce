/*
 * Holds one carrier login request, checked on construction; canResumeLogin defaults to true.
 */
package com.obrivex.android.platform

import kotlin.text.Regex

/** Minimal single-request carrier login receipt. */
class CarrierLoginAttempt(
    val requestId: String,
    val requestProof: String,
    val platform: String,
    val canResumeLogin: Boolean = true,
) {
    /**
     * Each require throws IllegalArgumentException on a bad value, so a receipt read back from
     * storage with malformed fields cannot be built.
     */
    init {
        require(requestId.matches(Regex("")))
        require(requestProof.matches(Regex("")))
        require(platform in setOf("android", ""))
    }

    /**
     * Prints only platform, so requestId and requestProof stay out of logs.
     */
    override fun toString() = "CarrierLoginAttempt(platform=$platform)"
}
