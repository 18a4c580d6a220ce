/*
 * Parses author work rows into listings and throws IllegalStateException if any id is blank.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun publicAuthorWorks(api: PlatformApi, rows: List<JsonValue>): List<AppListing> {
    val listings = rows.map { api.parseListing(it) }
    check(listings.all { it.id.isNotBlank() }) { "作者作品统计数据不完整" }
    val seen = mutableSetOf<String>()
    // seen.add returns false for an id already seen, so the first listing wins: ids a, b, a give
    // a, b.
    return listings.filter { seen.add(it.id) }
}
