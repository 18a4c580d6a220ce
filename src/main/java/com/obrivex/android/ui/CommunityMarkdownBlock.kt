package com.obrivex.android.ui

/** A block of a post's body drawn on its own; a post's leading images are [Image] blocks of its image pager. */
internal sealed interface CommunityMarkdownBlock {
    data class Image(val url: String, val alt: String) : CommunityMarkdownBlock
}
