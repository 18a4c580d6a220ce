/*
 * Builds a minimal AppListing that refers to a work by id and title. The image URLs are optional,
 * and every other field is set empty or zero.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

internal fun workDetailReference(
    id: String,
    title: String,
    iconUrl: String = "",
    coverUrl: String = "",
): AppListing = AppListing(
    id = id, title = title, iconUrl = iconUrl, coverUrl = coverUrl, subtitle = "", summary = "", tags = "", categoryName = "",
    authorId = "", authorName = "", videoUrl = "", playUrl = "", screenshots = emptyList(), views = 0, likes = 0, favorites = 0, downloads = 0,
)
