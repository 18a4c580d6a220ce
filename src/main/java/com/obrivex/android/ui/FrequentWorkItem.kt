/*
 * Holds one frequently played work entry with its play statistics.
 */
package com.obrivex.android.ui

data class FrequentWorkItem(
    val title: String,
    val icon: String,
    val url: String,
    val path: String,
    val playCount: Long,
    val lastPlayedAt: Long,
    val pinnedAt: Long = 0L,
) {
    /**
     * Identity comes from url and path only, so title, counts and pin time do not affect it.
     */
    val key: String
        get() = frequentWorkIdentityKey(url, path)
}
