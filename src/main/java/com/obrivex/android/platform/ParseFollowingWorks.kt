/*
 * Converts each JSON row to an AppListing through parseListing, keeping the input order.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal fun PlatformApi.parseFollowingWorks(rows: List<JsonValue>): List<AppListing> = rows.map { parseListing(it) }
