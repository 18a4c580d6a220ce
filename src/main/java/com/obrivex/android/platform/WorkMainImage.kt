package com.obrivex.android.platform

/**
 * The picture a work's community board shows behind its header: the work's cover, else its first
 * screenshot, else its icon; empty when it has none.
 */
suspend fun PlatformApi.workMainImage(workId: String): String =
    listingDetail(workId).listing.let { it.coverUrl.ifBlank { it.screenshots.firstOrNull().orEmpty() }.ifBlank { it.iconUrl } }
