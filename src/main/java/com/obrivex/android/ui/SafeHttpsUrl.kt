/*
 * Pairs a URL string with its host; no checks are done here.
 */
package com.obrivex.android.ui

internal data class SafeHttpsUrl(val url: String, val host: String)
