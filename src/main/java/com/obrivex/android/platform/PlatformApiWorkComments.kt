/*
 * Loads one page of a work's comments, using authGet when cred() returns a credential and plain
 * gw.get otherwise, and returns the data of the checked response.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

import io.ktor.http.encodeURLParameter

internal suspend fun PlatformApi.workComments(
    listingId: String,
    page: Int,
    size: Int,
    sort: String,
): JsonValue {
    // Only listingId is URL-encoded, while page, size and sort go into the query as given.
    val path =
        "/api/v1/works/${listingId.encodeURLParameter()}/comments?paged=true&page=$page&size=$size&sort=$sort"
    val response = if (cred() != null) authGet(path) else gw.get(path)
    return requireSuccess(response, "评论加载失败").data
}
