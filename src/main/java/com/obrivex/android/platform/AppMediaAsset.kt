/*
 * Holds one media item's type and URL, with an optional poster URL and caption.
 */
package com.obrivex.android.platform

data class AppMediaAsset(
    val type: String,
    val url: String,
    val posterUrl: String = "",
    val caption: String = ""
)
