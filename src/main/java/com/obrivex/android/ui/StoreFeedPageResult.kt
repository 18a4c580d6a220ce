/*
 * Holds one loaded store feed page, its listings and an exhausted flag.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

internal data class StoreFeedPageResult(
    val page: Int,
    val items: List<AppListing>,
    val exhausted: Boolean,
)
