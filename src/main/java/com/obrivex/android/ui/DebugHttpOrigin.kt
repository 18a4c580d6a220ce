package com.obrivex.android.ui

/**
 * Private to this file; it holds only a host and port, with no scheme.
 */
private data class DebugHttpOrigin(
    val host: String,
    val port: Int,
)
