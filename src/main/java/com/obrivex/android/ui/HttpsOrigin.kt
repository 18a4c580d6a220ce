package com.obrivex.android.ui

/**
 * Equality compares host and port together; same host on another port differs.
 */
private data class HttpsOrigin(val host: String, val port: Int)
