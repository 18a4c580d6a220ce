/*
 * Parses ranking rows into listings; a null list throws IllegalStateException instead of giving an
 * empty result.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun rankingSnapshotRanked(api: PlatformApi, values: List<JsonValue>?): List<AppListing> =
    (values ?: error("排行榜数据格式不正确")).map { api.parseListing(it) }
