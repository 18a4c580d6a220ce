/*
 * Holds a captcha challenge identifier and its image as a data URL.
 */
package com.obrivex.android.platform

data class HumanCaptcha(
    val challengeId: String,
    val imageDataUrl: String,
)
