/*
 * Speech input that reports whether it is available and can start.
 */
package com.obrivex.android.ui

interface SpeechInput {
    val available: Boolean
    fun start()
}
