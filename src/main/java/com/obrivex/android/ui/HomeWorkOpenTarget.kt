/*
 * Requests opening a listing's work page; differing requestIds make otherwise identical requests
 * unequal.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

data class HomeWorkOpenTarget(
    val requestId: Long,
    val listing: AppListing,
    val startFullscreen: Boolean = false
)
