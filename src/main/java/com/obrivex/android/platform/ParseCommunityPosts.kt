/*
 * Maps each JSON item to a community post summary, keeping the input order.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal fun PlatformApi.parseCommunityPosts(items: List<JsonValue>): List<CommunityPostSummary> =
    items.map { parseCommunityPostSummary(it) }
