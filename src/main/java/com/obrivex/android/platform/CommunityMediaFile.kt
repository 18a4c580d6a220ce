/*
 * Describes one media file by its path, name, MIME type and size.
 */
package com.obrivex.android.platform

/**
 * Width and height default to 0 when they are not given.
 */
data class CommunityMediaFile(
    val path: String,
    val name: String,
    val mime: String,
    val size: Long,
    val width: Int = 0,
    val height: Int = 0,
)
