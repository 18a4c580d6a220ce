/*
 * Bundles a listing with detail text, author info and version records.
 */
package com.obrivex.android.platform

data class AppDetail(
    val listing: AppListing,
    val detailMd: String,
    val authorNickname: String,
    val authorAvatar: String,
    val versions: List<AppVersionRecord> = emptyList()
)
