package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

/**
 * Icon and cover default to empty strings when only id and title are known.
 */
internal fun workDetailReference(
    id: String,
    title: String,
    iconUrl: String = "",
    coverUrl: String = "",
): AppListing = AppListing(id = id, title = title, iconUrl = iconUrl, coverUrl = coverUrl)
