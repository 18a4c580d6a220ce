/*
 * Parses store items into listings; when androidDownloadOnly is set, drops listings without an
 * Android download.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal fun PlatformApi.parseStorePageItems(list: List<JsonValue>, androidDownloadOnly: Boolean): List<AppListing> =
    list.map { parseListing(it) }.filter { !androidDownloadOnly || it.androidDownloadAvailable }
