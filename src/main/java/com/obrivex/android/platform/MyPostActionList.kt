/*
 * Maps each JSON row to a CommunityPostSummary through the API's parser, keeping the input order.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun myPostActionList(api: PlatformApi, rows: List<JsonValue>): List<CommunityPostSummary> =
    rows.map { api.parseCommunityPostSummary(it) }
