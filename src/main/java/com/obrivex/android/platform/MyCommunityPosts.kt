/*
 * Turns each JSON row into a CommunityPost with the API's parser, keeping the row order.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun myCommunityPosts(api: PlatformApi, rows: List<JsonValue>): List<CommunityPost> =
    rows.map { api.parseCommunityPost(it) }
