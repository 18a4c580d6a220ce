/*
 * Pairs a media file with an id; url, asset id and caption default empty.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityMediaFile

data class PostAttachment(
    val id: String,
    val file: CommunityMediaFile,
    val url: String = "",
    val assetId: String = "",
    val caption: String = "",
    val inline: Boolean = false
)
