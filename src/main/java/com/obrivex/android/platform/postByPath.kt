/*
 * Posts the JSON body and extra entries through authPost, passing true as its final flag.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun PlatformApi.postByPath(
    path: String,
    body: JsonValue,
    extra: Map<String, String>,
): GwResponse = authPost(path, body, extra, true)
