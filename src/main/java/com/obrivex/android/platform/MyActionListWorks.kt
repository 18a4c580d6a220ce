/*
 * Parses each JSON array element into an AppListing; if arrayValue is null, it returns an empty
 * list.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun myActionListWorks(api: PlatformApi, d: JsonValue): List<AppListing> =
    (d.arrayValue ?: emptyList()).map { api.parseListing(it) }
