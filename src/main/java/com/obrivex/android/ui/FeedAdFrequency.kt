/*
 * Holds the feed ad request interval: 20,000 ms.
 */
package com.obrivex.android.ui

object FeedAdFrequency {
    const val RequestIntervalMillis: Long = 20_000L
}
