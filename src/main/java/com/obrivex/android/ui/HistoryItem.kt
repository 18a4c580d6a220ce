/*
 * Immutable record of one history entry: four strings and a Long time.
 */
package com.obrivex.android.ui

data class HistoryItem(
    val title: String,
    val cover: String,
    val url: String,
    val path: String,
    val time: Long,
)
