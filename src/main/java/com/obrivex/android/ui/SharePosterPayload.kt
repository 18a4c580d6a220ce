/*
 * Carries the text, image URLs and share link for one item's share poster.
 */
package com.obrivex.android.ui

data class SharePosterPayload(
    val id: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val authorName: String,
    val categoryName: String,
    val tags: String,
    val iconUrl: String,
    val coverUrl: String,
    val screenshotUrls: List<String>,
    val shareUrl: String
)
